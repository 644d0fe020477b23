// Stand-in for miuix.animation.listener.TransitionListener (MIUI Folme animation library): told when a run begins and ends.
package miuix.animation.listener;

public class TransitionListener {
    public void onBegin(Object toTag) {
    }

    public void onComplete(Object toTag) {
    }
}
