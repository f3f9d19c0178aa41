// Stand-in for the Marmalade loader's activity, which the Marmalade app provides and which can't be
// had here: it only registers itself as m_Activity, as the loader does when it starts.
package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
