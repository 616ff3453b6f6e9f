/*
 * Animates a shared-element style handoff between two pairs of views: an original image and text,
 * whose screen positions are captured when the object is built, and a secondary image and text set
 * later as targets. animateEnter measures the targets and plays each target from over its original
 * to its own resting place. animateExit moves the targets back over the originals and then shows
 * the originals again. Both directions read the duration and verticalTravel fields set by the
 * latest call.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.joiplayer.util.DisplayUtils;

public class ElementTransition {

    private ImageView image;

    private TextView text;

    private ImageView secondaryImage;

    private TextView secondaryText;

    /**
     * Screen coordinates as {x, y}. The original views' locations are taken once in the
     * constructor and the secondary ones in animateEnter; animateExit reuses them, so animateEnter
     * has to run first.
     */
    private int[] imageLocation = new int[2];

    private int[] secondaryImageLocation = new int[2];

    private int[] textLocation = new int[2];

    private int[] secondaryTextLocation = new int[2];

    private long duration;

    /**
     * True when the two text views lie more than two thirds of the screen height apart vertically,
     * e.g. over 1280 px on a 1920 px screen; the targets then slide in from above the screen
     * instead of flying between the two positions.
     */
    private boolean verticalTravel;
    private int screenHeight;

    public ElementTransition(ImageView image, TextView text){
        this.image = image;
        this.text = text;

        image.getLocationOnScreen(imageLocation);
        text.getLocationOnScreen(textLocation);
        screenHeight = DisplayUtils.getScreenSize(image.getContext())[1];
    }

    /**
     * Gives the target a start state that puts it over the source, then animates its scale and
     * translation back to identity. Scale is source height over target height, e.g. 48 over 24
     * starts the target at 2x; it stays 1 when the two views have different runtime classes. In
     * the horizontal case the offsets align the two centres: a source centre x of 100 and a target
     * centre x of 40 give deltaX 60, so the target starts 60 px right of its place.
     */
    private void animateTo(final View from, final View to, int[] startLocation, int[] endLocation){
        int startHeight = from.getHeight();
        int endHeight = to.getHeight();

        int deltaX = 0;
        int deltaY = 0;

        float scaleFactor = (float)startHeight / (float)endHeight;
        if(from.getClass()!=to.getClass())
            scaleFactor = 1f;

        if(verticalTravel){
            // Places the target's bottom edge at the top of the screen so it slides down into
            // view; the original is left visible on this path.
            deltaY = -(endLocation[1] + to.getHeight());
        }else {
            int startCenterX = startLocation[0] + from.getWidth() / 2;
            int endCenterX = endLocation[0] + to.getWidth() / 2;

            int startCenterY = startLocation[1] + startHeight / 2;
            int endCenterY = endLocation[1] + endHeight / 2;

            deltaX = startCenterX - endCenterX;
            deltaY = startCenterY - endCenterY;
            // Only the horizontal path hides the source, because the target now stands in its
            // place.
            if (from.equals(image))
                image.setVisibility(View.INVISIBLE);
            else
                text.setVisibility(View.INVISIBLE);
        }

        to.setScaleX(scaleFactor);
        to.setScaleY(scaleFactor);
        to.setTranslationX(deltaX);
        to.setTranslationY(deltaY);
        to.setVisibility(View.VISIBLE);
        // A hardware layer is used only for the length of the animation and is dropped in the end
        // action.
        to.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        to.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
                .setDuration(duration).setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        to.setLayerType(View.LAYER_TYPE_NONE,null);
                    }
        }).start();
    }

    /**
     * Reverse of animateTo: the target view (from) moves away from its rest state to sit over the
     * original, or off the top of the screen when travelling vertically, and stays there. Scale is
     * the original's height over the target's, e.g. a 24 px target and a 48 px original scale the
     * target to 2.
     */
    private void animateBack(final View from, final View to, int[] startLocation, int[] endLocation){
        int startHeight = from.getHeight();
        int endHeight = to.getHeight();

        float scaleFactor = (float)endHeight / (float)startHeight;
        if(from.getClass()!=to.getClass())
            scaleFactor = 1f;

        int deltaX = 0;
        int deltaY = 0;
        if(verticalTravel)
            deltaY = -(startLocation[1] + from.getHeight());
        else {
            int startCenterX = startLocation[0] + from.getWidth() / 2;
            int endCenterX = endLocation[0] + to.getWidth() / 2;

            int startCenterY = startLocation[1] + startHeight / 2;
            int endCenterY = endLocation[1] + endHeight / 2;

            deltaX = endCenterX - startCenterX;
            deltaY = endCenterY - startCenterY;
        }
        from.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        from.animate().scaleX(scaleFactor).scaleY(scaleFactor).translationX(deltaX).translationY(deltaY)
                .setDuration(duration).setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Both originals are shown again when either pair finishes, not only the
                        // one this call moved.
                        image.setVisibility(View.VISIBLE);
                        text.setVisibility(View.VISIBLE);
                        from.setLayerType(View.LAYER_TYPE_NONE,null);
                    }
                }).start();
    }

    public View getImage(){
        return image;
    }

    public void setSecondaryImage(ImageView imageView){
        secondaryImage = imageView;
        // The target is hidden until animateEnter gives it a start state and shows it.
        secondaryImage.setVisibility(View.INVISIBLE);
    }

    public void setSecondaryText(TextView textView){
        secondaryText = textView;
        secondaryText.setVisibility(View.INVISIBLE);
        // This uses whatever secondaryTextLocation holds at this point; animateEnter measures the
        // view and recomputes the flag before the flag is read.
        verticalTravel = Math.abs(textLocation[1] - secondaryTextLocation[1])> ((float)screenHeight/1.5f);
    }

    public void animateEnter(long duration) {
        this.duration = duration;
        if (secondaryText!=null) {
            secondaryText.getLocationOnScreen(secondaryTextLocation);
            verticalTravel = Math.abs(textLocation[1] - secondaryTextLocation[1])> ((float)screenHeight/1.5f);
        }
        if (image!=null && secondaryImage!=null) {
            secondaryImage.getLocationOnScreen(secondaryImageLocation);
            animateTo(image, secondaryImage, imageLocation, secondaryImageLocation);
        }
        if(text!=null && secondaryText!=null){
            secondaryText.getLocationOnScreen(secondaryTextLocation);
            animateTo(text,secondaryText,textLocation,secondaryTextLocation);
        }
    }

    public void animateExit(long duration) {
        this.duration = duration;
        // The arguments are swapped relative to animateEnter, because the secondary view is now
        // the one that moves.
        if (image!=null && secondaryImage!=null)
            animateBack(secondaryImage,image,secondaryImageLocation,imageLocation);
        if(text!=null && secondaryText!=null)
            animateBack(secondaryText,text,secondaryTextLocation,textLocation);
    }
}
