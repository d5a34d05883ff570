/*
 * A compound header view that inflates its layout into itself and keeps references to the icon,
 * title, content text and arrow. Setters change text, icon and visibility. The bar starts hidden
 * until setVisible(true) is called.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;

public class SearchHeaderBar extends RelativeLayout
{
    private static final String TAG = "SearchHeaderBar";

    private ImageView avatarIV, arrowIcon;

    private TextView titleTV, contentTV;

    /**
     * All constructors chain here. The inflate call attaches the children to this view before
     * init, so findViewById can find them.
     */
    public SearchHeaderBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.search_header_bar, this, true);
        init();
    }

    public SearchHeaderBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SearchHeaderBar(Context context)
    {
        this(context, null);
    }

    private void init()
    {
        avatarIV = (ImageView) findViewById(R.id.common_portrait_iv);
        contentTV = (TextView) findViewById(R.id.search_header_content_tv);
        // This placeholder icon shows until setIcon replaces it.
        avatarIV.setImageResource(R.drawable.btn_call_selector);// default
                                                                // drawable
        titleTV = (TextView) findViewById(R.id.search_header_title_tv);
        arrowIcon = (ImageView) findViewById(R.id.search_header_more_iv);

        // The bar starts GONE, so it takes no layout space.
        setVisible(false);// default
    }

    public void setTitle(CharSequence title)
    {
        titleTV.setText(title);
    }

    public void setText(CharSequence content)
    {
        contentTV.setText(content);
    }

    public String getText()
    {
        return contentTV.getText().toString();
    }

    public void setIcon(int drawable)
    {
        avatarIV.setImageResource(drawable);
    }

    public void setTextVisible(boolean visible)
    {
        // GONE rather than INVISIBLE, so hiding collapses the space; setArrowVisible below behaves
        // the same way.
        contentTV.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setVisible(boolean visible)
    {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setArrowVisible(boolean visible)
    {
        arrowIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
