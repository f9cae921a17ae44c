package com.evririo.nl.mobile.bamintict.interfaces;

import android.view.View;

/**
 * The Interface SelectableButtonListener, the callback for events of views which use the SelectableButton as their control.
 */
public interface SelectableButtonListener
{
    /**
     * Called with the view the event came from, so one listener can tell several views apart.
     */
    void sbbuttoncallback(View view);
}
