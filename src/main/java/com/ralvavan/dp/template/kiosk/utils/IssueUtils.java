/*
 * Decides whether an issue is multipart, from the issue's own kind or, failing that, the kind the
 * kiosk controller reports for its id.
 */
package com.ralvavan.dp.template.kiosk.utils;

import android.content.Context;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.utils.StringUtils;

public class IssueUtils {

    public static boolean isMultipartIssue(Issue issue, Context context) {
        // The kind on the issue is checked first, and the controller is asked only when that kind
        // is empty or different.
        return (!StringUtils.isNullOrEmpty(issue.getKind()) && issue.getKind().equals("MULTI_PART"))
                || KioskController.getInstance(context).getIssueKind(issue.getId()).equals("MULTI_PART");
    }

}
