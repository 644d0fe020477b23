/*
 * Defines the three issue types offered on the chooser, each holding drawable and string resource
 * ids for its icon, title and description, all sharing one row layout.
 */
package com.xiaomi.appuniverse.business_ui.feedback;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;

public enum FeedbackIssueType implements IItemModel {
    NETWORK_ISSUE(R.drawable.feedback_issue_num_1, R.string.feedback_issue_network_error, R.string.feedback_issue_network_error_content),
    OTHER_ISSUE(R.drawable.feedback_issue_num_2, R.string.feedback_issue_other_type, R.string.feedback_issue_other_type_content),
    PROVIDE_ADVICE(R.drawable.feedback_issue_num_3, R.string.feedback_issue_provide_adivce, R.string.feedback_issue_provide_adivce_content);

    private int content;
    private int icon;
    private int title;

    /**
     * Arguments come as icon, title, content, which is not the order the fields are declared in.
     */
    FeedbackIssueType(int icon, int title, int content) {
        this.icon = icon;
        this.title = title;
        this.content = content;
    }

    public int getContent() {
        return content;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    /**
     * Every type returns this same row layout.
     */
    @Override
    public int getLayoutRes() {
        return R.layout.feeback_choose_issue;
    }
}
