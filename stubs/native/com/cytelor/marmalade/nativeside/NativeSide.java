// Stand-in for the native half of the Marmalade app, which can't be had here: it receives the
// extensions' native_* callbacks (through the two Robolectric shadows beside it, listed in
// robolectric.properties), prints each as one line and keeps the lines for a test to read.
package com.cytelor.marmalade.nativeside;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NativeSide
{
    private static final List<String> sLines = new ArrayList<>();

    /** The lines received so far, oldest first. */
    public static synchronized List<String> lines()
    {
        return new ArrayList<>(sLines);
    }

    public static synchronized void clear()
    {
        sLines.clear();
    }

    static synchronized void receive(String name, Object... arguments)
    {
        StringBuilder line = new StringBuilder("native ").append(name).append('(');
        for (int i = 0; i < arguments.length; i++)
        {
            line.append(i == 0 ? "" : ", ").append(show(arguments[i]));
        }
        String received = line.append(')').toString();
        System.out.println(received);
        sLines.add(received);
    }

    /** Strings quoted, arrays in brackets, the extension's objects as their public m_ fields. */
    private static String show(Object value)
    {
        if (value == null || value instanceof Number || value instanceof Boolean)
        {
            return String.valueOf(value);
        }
        if (value instanceof String)
        {
            return '"' + (String) value + '"';
        }
        StringBuilder shown = new StringBuilder();
        if (value instanceof Object[])
        {
            for (Object item : (Object[]) value)
            {
                shown.append(shown.length() == 0 ? "" : ", ").append(show(item));
            }
            return "[" + shown + "]";
        }
        for (Field field : value.getClass().getFields())
        {
            if (field.getName().startsWith("m_"))
            {
                try
                {
                    shown.append(shown.length() == 0 ? "" : ", ").append(field.getName()).append('=')
                            .append(show(field.get(value)));
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        return value.getClass().getSimpleName() + "{" + shown + "}";
    }
}
