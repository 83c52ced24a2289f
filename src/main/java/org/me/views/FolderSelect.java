/*
 * A Selector dialog titled with the save-applications string; it deploys with Type.FOLDER and
 * Mode.SUNGLE and adds a name field below the selector.
 */
package org.me.views;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.caltebex.guardian.R;
import org.me.constant.Services;
import org.me.core.DataSize;
import org.me.file.selector.Selector;
import org.me.file.selector.SelectorCallback;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;
import org.me.filters.Input;

public class FolderSelect extends Selector
{
    public FolderSelect(Context context, SelectorCallback callback)
    {
        super(context, callback, R.style.Dialog);
        setTitle(R.string.save_applications_title);
    }
    
    @Override
    public void deploy(int item)
    {
        super.deploy(item, Type.FOLDER, Mode.SUNGLE);
    }
    
    @Override
    protected void onDeploy(Context context, LinearLayout main)
    {
        // The field is restricted by Input.FILTER and prefilled with the current time, formatted
        // by the datatime_format_file string, so each opening offers a fresh default name.
        View view = Services.getLayoutInflater(context).inflate(R.layout.save_applications, null);
    
        EditText name = (EditText) view.findViewById(R.id.name);
        name.setFilters(Input.FILTER);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setText(DataSize.formatDate(System.currentTimeMillis(),context.getString(R.string.datatime_format_file)));
        
        main.addView(view);
    }
}
