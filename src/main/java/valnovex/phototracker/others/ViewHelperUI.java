package valnovex.phototracker.others;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewHelperUI {

    public static void blink(View view) {
        Animation animation = new AlphaAnimation((float) 0.0, 1); //to change visibility from invisible to visible
        animation.setDuration(600); //600 ms duration for each animation cycle
        animation.setRepeatMode(Animation.REVERSE); //fade back out on each repeat
        // Five repeats give six 600 ms passes, about 3.6 s, alternating fade-in and fade-out.
        animation.setRepeatCount(5); //repeat 5 times
        view.startAnimation(animation); //to start animation
    }

}
