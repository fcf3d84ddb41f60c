/*
 * Presentation that shows the second-screen layout on a given display; the content is set in the
 * constructor, so it is in place before show.
 */
package com.selletix.oposcalesoft;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

public class opoSecondScreen extends Presentation {

    public opoSecondScreen(Context context, Display display)
    {
        super(context, display);
        setContentView(R.layout.acitve_secondscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
}
