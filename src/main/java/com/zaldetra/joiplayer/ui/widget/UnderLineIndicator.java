/*
 * A horizontally scrolling tab strip for a ViewPager that draws page titles and an underline under
 * the current page, sliding and resizing the line as the pager scrolls. setViewPager measures each
 * title and its left offset and registers a page listener that updates currentPage and
 * positionOffset. The only child is a horizontal LinearLayout of blank clickable views, one per
 * page. Its background, IndicatorDrawable, paints all the text and the line from the shared
 * fields. The tabs are built in setViewPager if the view already has a height, otherwise on the
 * first onMeasure with no children.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.util.DisplayUtils;

public class UnderLineIndicator extends HorizontalScrollView implements View.OnClickListener{
    private int textSize;
    private TextPaint textPaint;
    private Paint linePaint;
    private int lineWidth;
    private int lineSpacing;

    private Rect textBounds;
    private String[] titles;
    private int[] titleWidths;
    private int[] titleOffsets;
    private ViewPager viewPager;

    private int currentPage;
    private int scrollState;
    private float positionOffset;

    private IndicatorDrawable indicatorDrawable;
    private int tabPadding;



    public UnderLineIndicator(Context context) {
        super(context);
        init();
    }

    public UnderLineIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnderLineIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 2dp at density 2.75 gives 5.5
     * + 0.5 = 6.
     */
    public static int dipToPx(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dipValue * metrics.density + 0.5f);
    }

    private void init() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.MONOSPACE);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(getContext().getResources().getColor(R.color.accent));

        textBounds = new Rect();

        textSize = spToPx(getContext(),16);
        lineWidth = dipToPx(getContext(),6);
        lineSpacing = dipToPx(getContext(),2);
        // Padding on each side of every title, e.g. lineSpacing 4px gives tabPadding 24px.
        tabPadding = lineSpacing*6;

        textPaint.setTextSize(textSize);
        linePaint.setStrokeWidth(lineWidth);

        // A round cap extends the line by half the stroke width past both endpoints.
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        indicatorDrawable = new IndicatorDrawable();

    }

    public static int spToPx(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    /**
     * Rebuilds the tab row from scratch. It indexes titleWidths by the adapter count, so
     * setViewPager must run first with at least that many titles. Tab height comes from
     * getMeasuredHeight, so a measure pass must precede it.
     */
    private void addFakeTabs(){
        if(viewPager!=null && viewPager.getAdapter()!=null){
            removeAllViews();
            LinearLayout tabsContainer = new LinearLayout(getContext());
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            getMeasuredHeight());
            tabsContainer.setLayoutParams(params);
            tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
            int tabCount = viewPager.getAdapter().getCount();
            ViewGroup.LayoutParams emptyTabLayoutParams = null;
            TypedValue typedValue = new TypedValue();
            // Every tab gets the same resolved resource as its touch feedback, which is borderless
            // on Lollipop and later and bordered before.
            if (DisplayUtils.isLollipop()) {
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);
            }else{
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            }
            for(int i=0;i<tabCount;i++){
                View tab = new View(getContext());
                // This width matches the spacing IndicatorDrawable uses, e.g. a 50px title with
                // 24px padding gives a 98px tab.
                int width = titleWidths[i]+tabPadding*2;
                emptyTabLayoutParams = new ViewGroup.LayoutParams(width,getMeasuredHeight());
                tab.setLayoutParams(emptyTabLayoutParams);
                tab.setBackgroundResource(typedValue.resourceId);
                // onClick reads this page index back.
                tab.setTag(i);
                tab.setOnClickListener(this);

                Log.d("Indicator", "add fake views");
                tabsContainer.addView(tab);
            }
            // Setting the drawable as the container's background makes it span the full content
            // width and scroll with the tabs.
            tabsContainer.setBackground(indicatorDrawable);
            addView(tabsContainer);

        }
    }

    @Override
    public void onClick(View v) {
        // Only fake tabs carry a tag, so untagged views are ignored.
        Object object = v.getTag();
        if(object!=null){
            int pageIndex = (int)object;
            viewPager.setCurrentItem(pageIndex);
            Log.d("Indicator",pageIndex+" clicked");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightModel = MeasureSpec.getMode(heightMeasureSpec);
        int heightVal = MeasureSpec.getSize(heightMeasureSpec);
        // The height is text plus stroke plus three gaps: above the text, between text and line,
        // and below the line. For example, 32 + 12 + 3*4 = 56.
        int desiredHeight = textSize+lineWidth+3*lineSpacing;
        //Measure Height
		if (heightModel == MeasureSpec.AT_MOST||heightModel==MeasureSpec.UNSPECIFIED
                ||heightVal<desiredHeight) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight);
        }
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);
        Log.d("Indicator", "width:"+widthVal);
        // The tabs are built here, after the height above is set, so their getMeasuredHeight is
        // valid.
        if(getChildCount()==0){
            addFakeTabs();
        }
        // When the tabs are narrower than the offered width, the strip shrinks to them. getWidth
        // reflects the last layout, so this only takes effect on a measure after the container has
        // been laid out.
        if(getChildAt(0)!=null&&getChildAt(0).getWidth()>0
                &&MeasureSpec.getSize(widthMeasureSpec)>getChildAt(0).getWidth()){
            Log.d("Indicator", "set width:"+getChildAt(0).getWidth());
            setMeasuredDimension(getChildAt(0).getWidth(),getMeasuredHeight());
        }
    }




    /**
     * The text is painted by the drawable, so it must be invalidated along with the view.
     */
    public void setTextColor(int color){
        textPaint.setColor(color);
        indicatorDrawable.invalidateSelf();
        invalidate();
    }

    /**
     * The titles must have an entry for every adapter page. titleOffsets[i] is the left edge of
     * title i's text: tabPadding plus every earlier width plus 2*tabPadding. For example, widths
     * 40 and 60 with padding 24 give offsets 24 and 112.
     */
    public void setViewPager(ViewPager pager,String[] titles){
        if(pager==null){
            return;
        }
        this.viewPager = pager;
        currentPage = viewPager.getCurrentItem();

        this.titles=titles;
        titleWidths = new int[this.titles.length];
        titleOffsets=new int[this.titles.length];
        if(viewPager.getAdapter()!=null){
            int leftOffset = tabPadding;
            titleOffsets[0] = leftOffset;
            for(int i=0;i<viewPager.getAdapter().getCount();i++){
                String title = this.titles[i];
                textPaint.getTextBounds(title, 0, title.length(), textBounds);
                //宽度未加padding
                titleWidths[i]=textBounds.right-textBounds.left;
                if(i>0){
                    leftOffset += titleWidths[i-1]+2*tabPadding;
                    titleOffsets[i]=leftOffset;
                }
            }
            // With no height yet, onMeasure builds the tabs later instead.
            if(getHeight()!=0) {
                addFakeTabs();
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int state) {
                // The selection is applied only while idle, as with a jump that has no drag.
                // During a drag, onPageScrolled drives currentPage.
                if(scrollState==ViewPager.SCROLL_STATE_IDLE){
                    currentPage=state;
                    indicatorDrawable.invalidateSelf();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("Indicator", "page" + position + "offset:" + positionOffset);
                // position is the left page of the visible pair, and positionOffset is the
                // fraction of the way toward the next page.
                UnderLineIndicator.this.positionOffset=positionOffset;
                currentPage = position;
                indicatorDrawable.invalidateSelf();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;

            }
        });
    }

    class IndicatorDrawable extends Drawable{

        @Override
        public void draw(Canvas canvas) {
            if(viewPager!=null&&viewPager.getAdapter()!=null){
                int pageCount = viewPager.getAdapter().getCount();

                Log.d("Indicator", "onDraw() cur page:"+currentPage+" getCurrentItem():"+viewPager.getCurrentItem());
                // If the first stored width is 0, all widths are measured again from the titles
                // before drawing.
                if(titleWidths[0]==0){
                    for(int i=0;i<pageCount;i++){
                        String title = titles[i];
                        textPaint.getTextBounds(title, 0, title.length(), textBounds);
                        //宽度未加padding
                        titleWidths[i]=textBounds.right-textBounds.left;
                    }
                }
                //文字居中
                int viewHeight = getHeight();
                int desiredHeight = textSize+lineWidth+3*lineSpacing;

                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                // The baseline starts at -(top+bottom) and is moved down by half the spare height
                // plus one lineSpacing. For example, a view height of 80 with desired 56 gives
                // leftSpace 12.
                float baseLine=-(fontMetrics.top+fontMetrics.bottom);
                float leftSpace=(viewHeight-desiredHeight)/2.0f;
                baseLine=baseLine+leftSpace+lineSpacing;

                int leftOffset = tabPadding;


                for(int i=0;i<pageCount;i++){
                    // leftOffset advances exactly like titleOffsets, so each title's text starts
                    // where its underline would start, nudged left by half a lineSpacing.
                    canvas.drawText(titles[i],leftOffset-lineSpacing/2.0f,baseLine,textPaint);
                    leftOffset+=titleWidths[i]+2*tabPadding;
                }
                int startX = titleOffsets[currentPage];
                int length = titleWidths[currentPage];

                // This is the stroke center below the text and two gaps, e.g. 12 + 32 + 8 + 6 =
                // 58.
                float y = leftSpace+textSize+2*lineSpacing+lineWidth/2.0f;
                // The line is interpolated toward the next page except on the last page, which has
                // no next page. The pre-decrement lowers the local count, which is not read again.
                // For example, offsets 24 and 112, widths 40 and 60 and offset 0.5 give startX 68
                // and length 50.
                if(positionOffset!=0&&currentPage!=--pageCount){
                    startX+=positionOffset*(titleOffsets[currentPage+1]-titleOffsets[currentPage]);
                    length+=positionOffset*(titleWidths[currentPage+1]-titleWidths[currentPage]);
                }
                canvas.drawLine(startX,y,startX+length,y,linePaint);


            }
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // The drawable reports itself as transparent so views behind it are still drawn.
            return PixelFormat.TRANSPARENT;
        }
    }



}
