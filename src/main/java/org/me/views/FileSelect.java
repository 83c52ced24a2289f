/*
 * A Selector dialog titled with the restore-applications string; it deploys with Type.FILE and
 * Mode.SUNGLE and adds no views of its own.
 */
package org.me.views;

import android.content.Context;
import android.widget.LinearLayout;

import org.caltebex.guardian.R;
import org.me.file.selector.Selector;
import org.me.file.selector.SelectorCallback;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;

public class FileSelect extends Selector
{
    public FileSelect(Context context, SelectorCallback callback)
    {
        super(context, callback, R.style.Dialog);
        setTitle(R.string.restore_applications_title);
    }
    
    @Override
    public void deploy(int item)
    {
        super.deploy(item, Type.FILE, Mode.SUNGLE);
    }
    
    /**
     * Left empty, so the main layout holds only what Selector itself builds.
     */
    @Override
    protected void onDeploy(Context context, LinearLayout main)
    {
        
    }
}
