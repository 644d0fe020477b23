/*
 * Groups the request codes the app uses for calendar, storage and installed-app permissions, and
 * runs the storage permission flow. requireStoragePermission chains an optional
 * StorageRationaleDialog, an RxPermissions request on the main thread and, when the system will
 * not prompt again, a GoSettingsDialog. Between stages, a Pair carries whether to go on and
 * whether the rationale dialog was shown. The caller learns the outcome through
 * PermissionRequestCallback.
 */
package com.xiaomi.appuniverse.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.UIContext;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import miuix.appcompat.app.AlertDialog;

public class PermissionUtils {
    /**
     * Calendar codes come in subscribe and follow forms, each with a variant that skips the
     * success message; the predicates below test these groups.
     */
    public static final int CODE_WRITE_CALENDAR_SUBSCRIBE = 1001;
    public static final int CODE_WRITE_STORAGE = 1002;
    public static final int CODE_GET_INSTALLED_APP = 1003;
    public static final int CODE_WRITE_CALENDAR_FOLLOW = 1004;
    public static final int CODE_WRITE_STORAGE_BY_DIRECT = 1005;
    public static final int CODE_WRITE_CALENDAR_SUBSCRIBE_NO_SHOW_SUCCESS = 1006;
    public static final int CODE_WRITE_CALENDAR_FOLLOW_NO_SHOW_SUCCESS = 1007;

    public static final String GET_INSTALLED_APP = "com.android.permission.GET_INSTALLED_APPS";
    private static final String TAG = "PermissionUtils";

    public static boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(AppGlobals.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Matches both follow codes, with or without the success message; null gives false.
     */
    public static boolean isFollowTypeRequestCode(Integer code) {
        return code != null && (code == CODE_WRITE_CALENDAR_FOLLOW ||
                code == CODE_WRITE_CALENDAR_FOLLOW_NO_SHOW_SUCCESS);
    }

    /**
     * True for all four calendar codes; false for the storage and installed-app codes and for
     * null.
     */
    public static boolean isWriteCalendarRequestCode(Integer code) {
        return code != null && (code == CODE_WRITE_CALENDAR_SUBSCRIBE ||
                code == CODE_WRITE_CALENDAR_FOLLOW ||
                code == CODE_WRITE_CALENDAR_SUBSCRIBE_NO_SHOW_SUCCESS ||
                code == CODE_WRITE_CALENDAR_FOLLOW_NO_SHOW_SUCCESS);
    }

    /**
     * Only the two calendar codes without the NO_SHOW_SUCCESS suffix show a success message.
     */
    public static boolean isShowSuccessRequestCode(Integer code) {
        return code != null && (code == CODE_WRITE_CALENDAR_SUBSCRIBE || code == CODE_WRITE_CALENDAR_FOLLOW);
    }

    public static void requireStoragePermission(final UIContext<Activity> context, final PermissionRequestCallback callback) {
        // Emits one Boolean: whether the system advises showing a rationale for storage access,
        // which is true after an earlier denial that did not choose "don't ask again".
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                emitter.onNext(ActivityCompat.shouldShowRequestPermissionRationale((Activity) context.context(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                emitter.onComplete();
            }
        })
                .flatMap(new Function<Boolean, ObservableSource<Pair<Boolean, Boolean>>>() {
                    @Override
                    public ObservableSource<Pair<Boolean, Boolean>> apply(Boolean shouldShow) throws Exception {
                        // When a rationale is due, the stream waits on the dialog's subject.
                        // Otherwise it goes straight on with (proceed=true, rationaleShown=false).
                        // The click handlers run after flatMap has subscribed to the subject, so
                        // the PublishSubject does not lose the answer.
                        if (shouldShow) {
                            StorageRationaleDialog dialog = new StorageRationaleDialog();
                            dialog.show(context);
                            return dialog.mSubject;
                        } else {
                            return Observable.just(new Pair<>(true, false));
                        }
                    }
                })
                .filter(new Predicate<Pair<Boolean, Boolean>>() {
                    @Override
                    public boolean test(Pair<Boolean, Boolean> pair) throws Exception {
                        // A cancelled rationale dialog yields proceed=false. The caller is told of
                        // the refusal here and the item goes no further, so no system request is
                        // made.
                        if (!pair.first) {
                            callback.onPermissionRefused();
                        }
                        return pair.first;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<Pair<Boolean, Boolean>, ObservableSource<Pair<Permission, Boolean>>>() {
                    @Override
                    public ObservableSource<Pair<Permission, Boolean>> apply(final Pair<Boolean, Boolean> pair) throws Exception {
                        RxPermissions permissions = new RxPermissions((Activity) context.context());
                        // requestEach emits the Permission result, which is paired with the
                        // rationaleShown flag for the final decision.
                        return permissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .map(new Function<Permission, Pair<Permission, Boolean>>() {
                                    @Override
                                    public Pair<Permission, Boolean> apply(Permission permission) throws Exception {
                                        return new Pair<>(permission, pair.second);
                                    }
                                });
                    }
                })
                .subscribe(new Consumer<Pair<Permission, Boolean>>() {
                    @Override
                    public void accept(Pair<Permission, Boolean> pair) throws Exception {
                        Permission permission = pair.first;
                        Boolean hasShowSettings = pair.second;
                        // The branches are checked in order. If the permission is not granted and
                        // no further rationale is advised, a user who has just seen the rationale
                        // dialog is refused; a user who has not is offered the settings page.
                        if (permission.granted) {
                            // 1. get storage permission
                            callback.onPermissionGranted();
                        } else if (permission.shouldShowRationale) {
                            // 2. fail to get permission
                            callback.onPermissionRefused();
                        } else if (hasShowSettings) {
                            // 3. rationale dialog was already shown
                            callback.onPermissionRefused();
                        } else {
                            // 4. denied without rationale, guide the user to the settings page
                            new GoSettingsDialog().show(context, callback);
                        }
                    }
                });
    }

    public static class StorageRationaleDialog {
        /**
         * Emits one (proceed, rationaleShown=true) pair and completes when the user continues or
         * cancels.
         */
        private final PublishSubject<Pair<Boolean, Boolean>> mSubject = PublishSubject.create();

        public void show(UIContext context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context.context());
            builder.setMessage(context.getString(R.string.dialog_message_storage_rationale));
            builder.setPositiveButton(context.getString(R.string.install_btn_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Continue lets the flow go on to the system permission request.
                    mSubject.onNext(new Pair<>(true, true));
                    mSubject.onComplete();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the flow with a refusal.
                    mSubject.onNext(new Pair<>(false, true));
                    mSubject.onComplete();
                }
            });
            Dialog dialog = builder.create();
            // The window is reached through the created dialog, before show, to set the standard
            // dialog animation.
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
            dialog.show();
        }
    }

    public static class GoSettingsDialog {
        public void show(final UIContext context, final PermissionRequestCallback callback) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context.context());
            builder.setTitle(context.getString(R.string.dialog_title_go_settings));
            builder.setMessage(context.getString(R.string.dialog_message_go_settings));
            builder.setPositiveButton(context.getString(R.string.install_btn_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system settings detail page, where the user can grant the
                    // permission by hand.
                    SystemSwitchPageKt.startSystemSettingDetail(context.context());
                }
            });
            // The dismiss listener reports a refusal whenever the dialog closes; this callback
            // never reports a grant made later on the settings page.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (callback != null) {
                        callback.onPermissionRefused();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Receives the outcome of requireStoragePermission. onPermissionRefused may come from the
     * rationale filter, from the final check or from GoSettingsDialog.
     */
    public interface PermissionRequestCallback {
        void onPermissionGranted();

        void onPermissionRefused();
    }
}
