// Content page script: a picture that fails to load is hidden instead of showing a broken image.
document.addEventListener('DOMContentLoaded', function () {
    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        images[i].onerror = function () { this.style.display = 'none'; };
    }
});
