/*
 * Turns horizontal drags into left or right pan commands for the hosting activity, showing two
 * image buttons as drag hints. Touch events must be passed to onTouchEvent, which hands them to
 * the GestureDetector. Its onScroll callback sets panRight or panLeft once the drag passes the
 * threshold. When the finger lifts, onTouchEvent reports the chosen direction to the activity and
 * resets the flags and buttons.
 */
package calrorel.spt.tvisbeta.utils;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class OnPanTouchListener implements GestureDetector.OnGestureListener
{
    /**
     * PAN_MAX cancels out in the logged alpha, so the logged value is just the drag distance
     * divided by PAN_THRESHOLD.
     */
    private static final float PAN_MAX = 100;

   
    public GestureDetector gestureScanner;

    /**
     * Horizontal drag distance in pixels that must be strictly exceeded before a pan is selected.
     */
    private static final float PAN_THRESHOLD = 200;

    private boolean panRight = false;
    private boolean panLeft = false;
    
    
    private Activity mContext;
    private ImageButton panRightToggle;
    private ImageButton panLeftToggle;
    private OnPanDirectionListener fragmentListener;

    public static class OnPanTouchStatus {
        public static int RIGHT = 0;
        public static int LEFT = 1;
    }

    public OnPanTouchListener(Activity mContext, ImageButton panRightToggle, ImageButton panLeftToggle) {
        this.mContext = mContext;
        this.panRightToggle = panRightToggle;
        this.panLeftToggle = panLeftToggle;

        gestureScanner = new GestureDetector(this.mContext, this);

        // The activity itself must implement OnPanDirectionListener; otherwise construction fails
        // with a ClassCastException naming the activity.
        try {
            fragmentListener = (OnPanDirectionListener) this.mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(this.mContext.toString()
                    + " must implement OnPanDirectionListener");
        }

    }


    public boolean onTouchEvent(MotionEvent me) {

        // A direction is reported only on lift, and only if the last scroll passed the threshold;
        // RIGHT would win over LEFT, but onScroll never sets both flags.
        if (me.getAction() == MotionEvent.ACTION_UP) {
            if(panRight) {
                fragmentListener.onPanDirectionEvent(OnPanTouchStatus.RIGHT);
            } else if(panLeft) {
                fragmentListener.onPanDirectionEvent(OnPanTouchStatus.LEFT);
            }


            panRight = false;
            panLeft = false;

            panRightToggle.setVisibility(View.INVISIBLE);
            panLeftToggle.setVisibility(View.INVISIBLE);

            panRightToggle.setSelected(false);
            panLeftToggle.setSelected(false);
        }
        return gestureScanner.onTouchEvent(me);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Distance is measured from the gesture's first down point, not from the previous scroll.
     * Moving the finger right sets panLeft and shows the left button: for example, a diffX of 250
     * exceeds 200 and selects LEFT, while -150 leaves both flags false. Each button is shown only
     * while it is clickable.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {


        float diffX = 0;
        try {
            diffX = e2.getX() - e1.getX();

            if( diffX > 0 ) {

                panRightToggle.setVisibility(View.INVISIBLE);
                Log.d("debug", "Pan "+diffX+ " Alpha " +(diffX*PAN_MAX/PAN_THRESHOLD)/PAN_MAX );

                if(panLeftToggle.isClickable()) {
                    panLeftToggle.setVisibility(View.VISIBLE);
                }

                if( Math.abs( diffX)  > PAN_THRESHOLD ){
                    panRight = false;
                    panLeft = true;
                    panLeftToggle.setSelected(true);
                } else {
                    panRight = false;
                    panLeft = false;
                    panLeftToggle.setSelected(false);
                }

            } else {

                panLeftToggle.setVisibility(View.INVISIBLE);
                Log.d("debug", ""+((Math.abs(diffX)*PAN_MAX/PAN_THRESHOLD)/PAN_MAX));

                if(panRightToggle.isClickable()) {
                    panRightToggle.setVisibility(View.VISIBLE);
                }

                if( Math.abs( diffX)  > PAN_THRESHOLD ){
                    panRight = true;
                    panLeft = false;
                    panRightToggle.setSelected(true);
                } else {
                    panRight = false;
                    panLeft = false;
                    panRightToggle.setSelected(false);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }



        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }


    public interface OnPanDirectionListener {
        public void onPanDirectionEvent(int direction);
    }


}
