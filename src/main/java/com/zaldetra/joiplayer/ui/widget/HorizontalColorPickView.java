/*
 * A horizontally scrolling row of color swatches, one of which can be selected. setColors inflates
 * one item per color into a single LinearLayout and tags each swatch with its list index. onClick
 * reads that tag, shrinks the previous selection, updates selectedIndex, notifies the listener and
 * grows the tapped swatch. getSelectedColor maps the index back into the color list and returns -1
 * when nothing is selected.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zaldetra.joiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class HorizontalColorPickView extends HorizontalScrollView implements View.OnClickListener {
    private List<Integer> colors=new ArrayList<>();
    private LinearLayout itemContainer;
    private int itemSize;
    private int itemMargin;
    private int selectedIndex=-1;
    private OnColorChangeListener colorChangeListener;
    public HorizontalColorPickView(Context context) {
        super(context);
        init();
    }

    public HorizontalColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalColorPickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context=getContext();
        // 4 dp of margin on every side of a swatch, so neighbouring swatches sit 8 dp apart.
        itemMargin=(int)(getResources().getDisplayMetrics().density*4);
        itemSize=context.getResources().getDimensionPixelSize(R.dimen.color_picker_item_size);
        itemContainer=new LinearLayout(context);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        itemContainer.setLayoutParams(lp);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);

        // HorizontalScrollView takes a single child, so all swatches go into this one container.
        addView(itemContainer);


    }

    /**
     * The margins are set on the inner swatch, so the item layout must give it MarginLayoutParams.
     */
    private void addColorItem(int index,int color){
        View itemView=View.inflate(getContext(),R.layout.layout_color_item,null);
        View colorView=itemView.findViewById(R.id.view_color_item);
        ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)colorView.getLayoutParams();
        lp.bottomMargin=itemMargin;
        lp.rightMargin=itemMargin;
        lp.topMargin=itemMargin;
        lp.leftMargin=itemMargin;
        colorView.setLayoutParams(lp);
        ((View)colorView).setBackgroundColor(color);
        itemContainer.addView(itemView);

        // The tag holds the list index that onClick reads back; clicks are handled on the inner
        // swatch, not on the item root.
        colorView.setTag(index);
        colorView.setOnClickListener(this);
    }
    /**
     * Called before selectedIndex changes, so it animates the previous selection back from 1.2 to
     * 1; while selectedIndex is -1, no child matches and nothing moves.
     */
    private void updateSelection() {
        Log.d("HorizontalColorPickView","child count:"+itemContainer.getChildCount());
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            View item = itemContainer.getChildAt(i);
            final View colorView = item.findViewById(R.id.view_color_item);
            if (i == selectedIndex) {
                Log.d("HorizontalColorPickView","select pos:"+selectedIndex);
                ValueAnimator animator = ValueAnimator.ofFloat(1.2f, 1f);
                animator.setDuration(200);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float scale = (float) animator.getAnimatedValue();
                        colorView.setScaleY(scale);
                        colorView.setScaleX(scale);
                    }
                });
                animator.start();
                break;
            }
        }

    }

    public int getSelectedColor(){
        // Out-of-range indexes give -1. This includes -1 itself and an index beyond a list that
        // was shortened after setColors.
        if(selectedIndex>=0&&selectedIndex< colors.size()){
            return colors.get(selectedIndex);
        }
        return -1;
    }

    @Override
    public void onClick(final View v) {
        if(v.getId()==R.id.view_color_item){
            // A repeated tap on the selected swatch is ignored.
            int position=(int)v.getTag();
            if(selectedIndex==position)
                return;

            updateSelection();
            selectedIndex=position;
            // The listener runs after selectedIndex is updated, so getSelectedColor inside it
            // returns the new color.
            if(colorChangeListener!=null) {
                colorChangeListener.onColorChanged(getSelectedColor());
            }
            final View colorView=v;
            // The tapped swatch grows to 1.2 and stays that size until another tap shrinks it.
            ValueAnimator animator=ValueAnimator.ofFloat(1f,1.2f);
            animator.setDuration(200);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale=(float)animator.getAnimatedValue();
                    colorView.setScaleY(scale);
                    colorView.setScaleX(scale);
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w=MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at one swatch plus top and bottom margins; for example, a 48-pixel item
        // at density 2.0 gives 48 + 2*8 = 64. The width comes from the spec.
        setMeasuredDimension(w,itemSize+2*itemMargin);
        Log.d("custom","w:"+w+" h:"+itemSize);
    }

    public void setColors(List<Integer> colors){
        // The list is kept by reference. The selection is cleared, so getSelectedColor returns
        // -1 until a swatch is tapped.
        this.colors = colors;
        selectedIndex=-1;
        // Old swatches, including any scaled selection, are removed and rebuilt in list order.
        if(itemContainer!=null){
            itemContainer.removeAllViews();
            for(int i=0;i<colors.size();i++){
                addColorItem(i,colors.get(i));
            }
        }
    }

    public void setOnColorChangeListener(OnColorChangeListener listener){
        this.colorChangeListener=listener;
    }

    public interface OnColorChangeListener{
        void onColorChanged(int color);
    }
}
