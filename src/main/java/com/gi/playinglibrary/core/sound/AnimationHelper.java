package com.gi.playinglibrary.core.sound;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.HashMap;

/**
 * Animations are cached per event id in a static map shared by all views. Ids 2–5 slide the view
 * out right, left, up and down; ids 6–9 slide it in from those sides.
 */
public class AnimationHelper {
    public static HashMap<Integer, Animation> animations = new HashMap<Integer, Animation>();

    /*
     * Animate a view in or out of the screen
     * view - view to be animated
     * event ID - The animation event ID
     * definitive - if set to TRUE, the animation always runs. If false, a show animation only runs
     * over a GONE view and a hide animation only over a VISIBLE view.
     * duration - optional duration in milliseconds
     * */
	public static void animateView(final View view, Integer eventId, boolean definitive, Integer duration){
		// Only ids 2–9 have an animation, and other ids get null from getAnimation.
		boolean isHideEvent = isHideAnimation(eventId);
		
		if(definitive || (isShowAnimation(eventId) && view.getVisibility()==View.GONE) || (isHideEvent && view.getVisibility()==View.VISIBLE)){
			if(isShowAnimation(eventId))//The animation events ID for showing the view are 6 or above
				view.setVisibility(View.VISIBLE);
			
			Animation anim = getAnimation(eventId);
			// The duration is set on the shared cached instance, so it stays for later calls with
			// this id.
			if(duration!=null)
				anim.setDuration(duration);
			
			view.startAnimation(anim);
			
			if(isHideEvent){//The animation events ID for hiding the view are under 6
				// The listener goes on the shared instance and replaces any earlier one. The view
				// becomes GONE only when the animation ends.
				Animation hideAnimation = animations.get(eventId);
				hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			        
			        public void onAnimationStart(Animation animation) {}
			        
			        public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						view.setVisibility(View.GONE);
						
					}
				});
			}
		}
	}
	
	public static void animateView(final View view, Integer eventId, boolean definitive){
		animateView(view, eventId, definitive, 1000);
	}
	
	private static boolean isHideAnimation(Integer eventId){
		return eventId<=5;
	}

    private static boolean isShowAnimation(Integer eventId){
        return eventId>=6;
    }
	
	public static Animation getAnimation(Integer eventId){
		Animation anim = null;
		
		switch (eventId) {
        case 2: anim = getSlideOutAnimation(2, 1, 0); break;
        case 3: anim = getSlideOutAnimation(3, -1, 0); break;
        case 4: anim = getSlideOutAnimation(4, 0, -1); break;
        case 5: anim = getSlideOutAnimation(5, 0, 1); break;
        case 6: anim = getSlideInAnimation(6, 1, 0); break;
        case 7: anim = getSlideInAnimation(7, -1, 0); break;
        case 8: anim = getSlideInAnimation(8, 0, -1); break;
        case 9: anim = getSlideInAnimation(9, 0, 1); break;
        default: break;
        }
		
		return anim;
	}

	private static Animation getSlideOutAnimation(Integer id, int x, int y){
		Animation currentAnimation = animations.get(id);
		if(currentAnimation==null){
			currentAnimation = new TranslateAnimation(
		    	Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, x, 
		        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, y  
		    );
			currentAnimation.setDuration(1000);
		}
        // Offsets are multiples of the view's own size, e.g. x = 1 moves it one full width.
        animations.put(id, currentAnimation);
        
        return currentAnimation;
	}

    private static Animation getSlideInAnimation(Integer id, int x, int y){
        Animation currentAnimation = animations.get(id);
        if(currentAnimation==null){
            currentAnimation = new TranslateAnimation(
	        	Animation.RELATIVE_TO_SELF, x, Animation.RELATIVE_TO_SELF, 0.0f, 
	            Animation.RELATIVE_TO_SELF, y, Animation.RELATIVE_TO_SELF, 0.0f  
	        );
            currentAnimation.setDuration(1000);
        }

        animations.put(id, currentAnimation);
        return currentAnimation;
    }
}
