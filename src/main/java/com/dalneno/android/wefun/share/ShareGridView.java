/*
 * Builds one page of share targets for the paging grid and draws each target as an icon with a
 * caption. The constructor runs init, which sizes the shared icon layout params, creates the page
 * list and the reusable DefaultPageData, then fills a single page from ShareItemProvider. getView
 * later inflates one cell per position, using the inflater stored by bindContext.
 */
package com.dalneno.android.wefun.share;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalneno.android.common.util.DisplayUtil;
import com.dalneno.android.common.view.indicator.PagerProvider;
import com.dalneno.android.common.view.indicator.model.DefaultPageData;
import com.dalneno.android.common.view.indicator.model.PageData;
import com.dalneno.android.common.view.indicator.model.PageItem;
import com.dalneno.android.wefun.R;

import java.util.ArrayList;
import java.util.List;

public class ShareGridView extends PagerProvider {
    private int iconSize;

    private DefaultPageData defaultPageData;

    private List<PageItem> items = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Static, so every instance shares it, and each init overwrites it with the pixel size of
     * 47dp.
     */
    private static int ITEM_SIZE = 60;

    /**
     * Passed on to ShareItemProvider as-is; the grid's own column count is set separately to 5.
     */
    private int columns = 2;

    public ShareGridView(Context context, int columns) {
        super(context);
        this.columns = columns;
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        ITEM_SIZE = DisplayUtil.dpToPx(47);
        // This one params object is reused for every icon inflated in getView.
        itemLayoutParams = new LinearLayout.LayoutParams(ITEM_SIZE, ITEM_SIZE);
        itemLayoutParams.gravity = Gravity.CENTER;
        createAdapter();
        refreshList();
    }

    /**
     * 构造动态内容
     */
    private void createAdapter() {
        List<PageData> pageDataLit = new ArrayList<>();
        setList(pageDataLit);

        //以下参数单位都是px
        iconSize = DisplayUtil.dpToPx(48);
        // buildShareItems later resets the column and row counts to the same 5 and 2 and replaces
        // the items, so this object is reused rather than rebuilt.
        defaultPageData = new DefaultPageData(
                iconSize,
                iconSize,
                5,
                2,
                items);

    }

    private PageData buildShareItems() {
        // With a 48dp icon, the start index is 96dp and the end index is 134dp, both converted to
        // pixels.
        defaultPageData.setEndIndex(DisplayUtil.dpToPx(67) * 2);
        defaultPageData.setStartIndex(iconSize * 2);
        defaultPageData.setColumnCount(5);
        defaultPageData.setRowCount(2);
        // Cleared first so that repeated builds do not append duplicate targets.
        defaultPageData.getItems().clear();
        ShareItemProvider itemProvider = new ShareItemProvider(context, columns);
        defaultPageData.getItems().addAll(itemProvider.getItems());
        return defaultPageData;
    }

    private void refreshList() {
        // Cleared so the grid always holds exactly one page.
        getList().clear();
        PageData pageData = buildShareItems();
        getList().add(pageData);

    }

    @Override
    protected void bindContext(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(PageData pageData, int position) {
        View view = inflater.inflate(R.layout.shared_pop_item, null);
        // Assumes every item supplied by ShareItemProvider is a ShareItem.
        ShareItem item = (ShareItem) pageData.getItems().get(position);
        TextView title = (TextView) view.findViewById(R.id.shared_item_txt);
        ImageView icon = (ImageView) view.findViewById(R.id.shared_item_icon);
        icon.setLayoutParams(itemLayoutParams);
        title.setText(item.getSubtitle());
        icon.setImageDrawable(item.getIcon());

        return view;
    }
}
