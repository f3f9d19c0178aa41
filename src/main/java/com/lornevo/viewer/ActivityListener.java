/*
 * Gives every lifecycle hook an empty default, so an extension overrides only the hooks it needs;
 * handleActivityResult returns false unless a subclass overrides it.
 */
package com.lornevo.viewer;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base class of the extensions: the host calls these hooks from its own activity's lifecycle.
 */
public class ActivityListener
{
    public void onActivityCreate(Bundle savedInstanceState)
    {
    }

    public void onActivityStart()
    {
    }

    public void onActivityPause()
    {
    }

    public void onActivityResume()
    {
    }

    public void onActivityWillDestroy()
    {
    }

    public void onActivityStop()
    {
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }
}
