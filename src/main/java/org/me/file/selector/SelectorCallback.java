package org.me.file.selector;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

/**
 * Answer of a Selector. what is the value given to deploy, layout holds the views the subclass
 * added in onDeploy.
 */
public interface SelectorCallback
{
    public void onItemsSelected(int what, List<File> items, Context context, LinearLayout layout);

    public void onNothingSelected(int what, Context context, LinearLayout layout);
}
