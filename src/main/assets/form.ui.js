// Form page script. Form.init(data) draws the entries of an enquette's "data" array; on send the
// answers go back to the app as shell://invalid (a required answer is empty) or as
// shell://send-___-<base64 of the UTF-8 JSON array of answers>.
var Form = (function () {
    var entries = [];

    function isRequired(entry) {
        return /^(1|yes|true|ja)$/i.test(String(entry.required));
    }

    function element(tag, attributes, text) {
        var node = document.createElement(tag);
        for (var name in attributes) {
            node.setAttribute(name, attributes[name]);
        }
        if (text !== undefined) {
            node.appendChild(document.createTextNode(text));
        }
        return node;
    }

    function drawEntry(entry, parent) {
        var box = element('div', {'class': 'form-entry'});
        var question = element('p', {}, entry.text);
        if (isRequired(entry)) {
            question.appendChild(element('span', {'class': 'required'}, ' *'));
        }
        box.appendChild(question);
        var name = 'entry' + entry.id;
        var type = entry.enquette_type;
        if (type === 'radio' || type === 'checkbox') {
            var options = entry.options || [];
            for (var i = 0; i < options.length; i++) {
                var label = element('label', {});
                label.appendChild(element('input', {type: type, name: name, value: options[i].id}));
                label.appendChild(document.createTextNode(' ' + options[i].option));
                box.appendChild(label);
            }
        } else if (type === 'textarea') {
            box.appendChild(element('textarea', {name: name, rows: 4}));
        } else {
            box.appendChild(element('input', {type: 'text', name: name}));
        }
        parent.appendChild(box);
    }

    function answerOf(entry) {
        var fields = document.getElementsByName('entry' + entry.id);
        if (entry.enquette_type === 'radio' || entry.enquette_type === 'checkbox') {
            var chosen = [];
            for (var i = 0; i < fields.length; i++) {
                if (fields[i].checked) {
                    chosen.push(Number(fields[i].value));
                }
            }
            return chosen;
        }
        return fields.length ? fields[0].value.trim() : '';
    }

    function send() {
        var answers = [];
        for (var i = 0; i < entries.length; i++) {
            var answer = answerOf(entries[i]);
            if (isRequired(entries[i]) && answer.length === 0) {
                window.location.href = 'shell://invalid';
                return;
            }
            answers.push({id: entries[i].id, enquette_type: entries[i].enquette_type, answer: answer});
        }
        var json = JSON.stringify(answers);
        window.location.href = 'shell://send-___-' + btoa(unescape(encodeURIComponent(json)));
    }

    return {
        init: function (data) {
            entries = data || [];
            var form = element('form', {});
            form.onsubmit = function () { send(); return false; };
            for (var i = 0; i < entries.length; i++) {
                drawEntry(entries[i], form);
            }
            form.appendChild(element('input', {type: 'submit', 'class': 'form-send', value: 'OK'}));
            document.body.appendChild(form);
        }
    };
})();
