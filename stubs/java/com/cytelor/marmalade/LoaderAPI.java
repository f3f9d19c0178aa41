// Stand-in for the Marmalade loader's API, which the Marmalade app provides and which can't be had
// here: it hands the extensions the loader's running activity.
package com.cytelor.marmalade;

public class LoaderAPI
{
    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }
}
