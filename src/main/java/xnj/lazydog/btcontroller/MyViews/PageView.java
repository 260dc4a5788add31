/*
 * Switches between several pages tied to a row of tab buttons, both found as the children of two
 * container layouts in an activity. Tab i matches page i by child position, and each tab's image
 * is swapped between a gray and a color drawable to mark the selected one. The constructor selects
 * the first tab without animation, and every later click goes through setTab, which slides the new
 * page in and the old one out. The direction depends on whether the new index is lower than the
 * previous one, and tabIndex and lastTabIndex carry the selection between clicks.
 */
package xnj.lazydog.btcontroller.MyViews;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import xnj.lazydog.btcontroller.R;

/***
 * 页面切换控制器
 */

/**
 *      功能：
 *          多框体的页面显示和切换的控制
 */
public class PageView {
    /**
     * 上下文
     */
    Context context;
    /**
     * xml中的按钮布局，从上到下，分别为第一个，第二个，第三个···
     */
    private List<ViewGroup> buttonLayouts=new ArrayList<>();
    /**
     * xml中的页面，从上到下，分别为第一个，第二个，第三个··
     */
    private List<View> viewLayouts=new ArrayList<>();
    /**
     * 按钮图片控件
     */
    private List<ImageView> buttonImage=new ArrayList<>();
    /**
     * 灰色图片
     */
    private int[] imageGray={
            R.drawable.tx_data_pack_a,
            R.drawable.rx_data_pack_a,
            R.drawable.set_data_pack_a,};
    /**
     * 彩色图片
     */
    private int[] imageColor={
            R.drawable.tx_data_pack_b,
            R.drawable.rx_data_pack_b,
            R.drawable.set_data_pack_b,};
    /**
     * 本次触碰标签页,上次触碰标签页
     */
    private int tabIndex,lastTabIndex=-1;
    /**
     * image_color replaces the color drawables, while the gray ones stay as declared. Both arrays
     * are indexed by tab position, so each needs an entry for every tab. The page container needs
     * at least as many children as the button container, since setTab looks up pages by tab index.
     */
    public PageView(Activity context, int buttonLayoutId, int viewLayoutId , int[] image_color, int image_view_index) {
        this.context=context;
        ViewGroup buttonLayout=(ViewGroup)context.findViewById(buttonLayoutId);
        ViewGroup viewLayout=(ViewGroup)context.findViewById(viewLayoutId);
        for(int i=0;i<buttonLayout.getChildCount();i++){
            this.buttonLayouts.add((ViewGroup) buttonLayout.getChildAt(i));
            // That child must be an ImageView or the cast fails.
            this.buttonImage.add((ImageView) buttonLayouts.get(i).getChildAt(image_view_index));
        }
        for(int i=0;i<viewLayout.getChildCount();i++){
            this.viewLayouts.add(viewLayout.getChildAt(i));
        }
        this.imageColor=image_color;
        // Needs at least one tab. Selecting the first tab directly hides every other page and
        // grays its image. It also sets lastTabIndex to 0, so the first click already has an
        // outgoing page to animate.
        setTab(buttonLayouts.get(0),true);
        for(int i=0;i<buttonLayouts.size();i++){
            buttonLayouts.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTab(view,false);
                }
            });
        }
    }
    private void setTab(View selectedView, boolean isNoSwitch){// isNoSwitch为true时直接显示，不播放切换动画
        // The clicked view is the tab layout itself, so its position in buttonLayouts is the tab
        // index.
        int tabIndex=buttonLayouts.indexOf(selectedView);
        this.tabIndex=tabIndex;
        if(isNoSwitch){
            for(int i=0;i<buttonLayouts.size();i++){
                if(selectedView!=buttonLayouts.get(i)){
                    this.viewLayouts.get(i).setVisibility(View.GONE);
                    this.buttonImage.get(i).setImageResource(this.imageGray[i]);
                }
                else{
                    this.viewLayouts.get(i).setVisibility(View.VISIBLE);
                    this.buttonImage.get(i).setImageResource(this.imageColor[i]);
                }
            }
            this.lastTabIndex=tabIndex;
            return;
        }
        // Clicking the tab already shown changes nothing. Otherwise the new page is made visible
        // before its entry animation starts, while the old page stays visible until goView hides
        // it at the end of its exit animation.
        if(tabIndex!=lastTabIndex){
            this.buttonImage.get(tabIndex).setImageResource(this.imageColor[tabIndex]);
            this.viewLayouts.get(tabIndex).setVisibility(View.VISIBLE);
            // lastTabIndex is -1 only before any selection; the guard keeps that value from being
            // used as an index.
            if(this.lastTabIndex>=0){
                this.buttonImage.get(this.lastTabIndex).setImageResource(this.imageGray[this.lastTabIndex]);
            }
            // Moving to a lower index, for example from tab 2 to tab 0, passes true: the new page
            // enters from the left and the old one leaves to the right. Moving to a higher index
            // reverses both directions.
            comeView(this.viewLayouts.get(tabIndex),tabIndex<lastTabIndex);
            if(this.lastTabIndex>=0){
                goView(this.viewLayouts.get(this.lastTabIndex),tabIndex<lastTabIndex);
            }
        }
        this.lastTabIndex=tabIndex;
    }

    private void comeView(View view,boolean isFromLeft){
        if(isFromLeft){
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.come_from_left));
        }
        else{
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.from_right));
        }
    }
    /**
     * Setting GONE in onAnimationEnd rather than at once keeps the outgoing page on screen while
     * it slides away.
     */
    private void goView(final View v,boolean isToRight){
        Animation animation;
        if(isToRight){
            animation=AnimationUtils.loadAnimation(context, R.anim.to_right);
        }
        else{
            animation=AnimationUtils.loadAnimation(context, R.anim.to_left);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        v.startAnimation(animation);
    }
    /**
     * Position of the last selected tab, 0 right after construction.
     */
    public int getPageIndex(){
        return tabIndex;
    }
}
