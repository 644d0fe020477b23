// Stand-in for miuix.animation.Folme (MIUI Folme animation library): hands out the styles of a set of views; every run ends at once.
package miuix.animation;

import android.view.View;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import miuix.animation.controller.FolmeState;
import miuix.animation.controller.FolmeTouch;
import miuix.animation.controller.FolmeVisible;

public class Folme {
    /** One IFolme per single view, so repeated useAt(view) calls share their styles. */
    private static final Map<View, IFolme> sFolmes = new WeakHashMap<>();

    public static IFolme useAt(View... views) {
        if (views.length != 1 || views[0] == null) {
            return new FolmeImpl(views);
        }
        synchronized (sFolmes) {
            IFolme folme = sFolmes.get(views[0]);
            if (folme == null) {
                folme = new FolmeImpl(views);
                sFolmes.put(views[0], folme);
            }
            return folme;
        }
    }

    public static void clean(Object... targets) {
        for (Object target : targets) {
            IFolme folme;
            synchronized (sFolmes) {
                folme = sFolmes.remove(target);
            }
            if (folme instanceof FolmeImpl) {
                ((FolmeImpl) folme).clean();
            }
        }
    }

    private static class FolmeImpl implements IFolme {
        private final View[] mViews;
        private FolmeState mState;
        private FolmeVisible mVisible;
        private FolmeTouch mTouch;

        FolmeImpl(View... views) {
            mViews = Arrays.copyOf(views, views.length);
        }

        @Override
        public synchronized IStateStyle state() {
            if (mState == null) {
                mState = new FolmeState(mViews);
            }
            return mState;
        }

        @Override
        public synchronized IVisibleStyle visible() {
            if (mVisible == null) {
                mVisible = new FolmeVisible(mViews);
            }
            return mVisible;
        }

        @Override
        public synchronized ITouchStyle touch() {
            if (mTouch == null) {
                mTouch = new FolmeTouch(mViews);
            }
            return mTouch;
        }

        synchronized void clean() {
            for (IStyle style : new IStyle[] {mState, mVisible, mTouch}) {
                if (style != null) {
                    style.clean();
                }
            }
        }
    }
}
