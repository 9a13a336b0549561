/*
 * Static helpers that let the user add, edit, trust or untrust, and clear problems on saved
 * instances through dialogs, and then rebuild the instance list. Each change goes through
 * ConnectionDatabase. Its write methods return the string "OK" on success and an error text
 * otherwise, and that text is shown in a Snackbar. Every method casts the given Context to
 * Activity to find the main_content view, so callers must pass an Activity. After a successful
 * change, the code either calls reloadInstances, which refills the first fragment's adapter with
 * connected instances ahead of disconnected ones and sets the shared unverifiedInstance, or sends
 * a local broadcast. A group is stored as an instance whose name column holds the comma-joined
 * names of two or more trusted, non-group instances.
 */
package app.browser.one;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds only static members, and being abstract it cannot be instantiated, so callers always use
 * it through its static methods.
 */
public abstract class ConnectionSyncer {

    /**
     * Rewritten by every reloadInstances call: it is cleared first, then set to the last non-group
     * row (in query order) whose problems text equals "Unverified". It stays null when no row
     * matches or no rows come back.
     */
    static Friend unverifiedInstance;

    /**
     * With quickAdd and a non-null instance, this inserts one row at once, passing the text in the
     * same argument position the dialog path uses for the alias, with an empty name and hash and
     * both flags false. With quickAdd and a null instance it does nothing. Otherwise it opens a
     * form that is validated before anything is written.
     */
    static void addInstance(final Context context, boolean quickAdd, String instance) {
        final ConnectionDatabase database = ConnectionDatabase.getInstance(context);

        View mainView;
        // Errors after the dialog closes are shown on this view, because the dialog's own views
        // are gone by then.
        mainView = ((Activity) context).findViewById(R.id.main_content);

        if (quickAdd) {
            if (instance != null) {
                String result = database.insertInstance("", "", instance, false, false, "");
                // Only a failure is reported here; on success nothing reloads the list or sends a
                // broadcast.
                if (!result.equals("OK")) {
                    Utility.showSimpleSnackbar(context, mainView, context.getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                }
            }
        } else {

            // Aliases currently checked in the trusted list. The item click listener rebuilds it
            // on each click, and the OK listener reads it to build the group.
            final ArrayList<String> selectedList = new ArrayList<>();
            // Rows of [alias, name] for trusted non-group instances. They fill the selectable list
            // and later map each selected alias back to its stored name.
            final ArrayList<ArrayList<String>> instances;
            final EditText codeField, aliasField, hashField;
            final AlertDialog dialog;
            final CheckBox instanceGroup;

            // Inflate and set the layout for the dialog and pass null as the parent view
            // because its going in the dialog layout
            LayoutInflater inflater = LayoutInflater.from(context);
            final View dialogView = inflater.inflate(R.layout.dialog_instance_add, null);
            aliasField = dialogView.findViewById(R.id.instanceAlias);
            hashField = dialogView.findViewById(R.id.instanceHash);
            codeField = dialogView.findViewById(R.id.instanceCode);
            instanceGroup = dialogView.findViewById(R.id.instanceGroup);
            final ListView trustedInstances = dialogView.findViewById(R.id.trustedInstances);
            final TextView messageNoInstances = dialogView.findViewById(R.id.messageNoInstances);
            // Switches the form between a single instance (alias, hash, code) and a group (alias
            // plus member list). Code and hash are hidden for groups, and the validation below
            // ignores them when the box is checked.
            instanceGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) { // Group checked.
                        // The adapter is attached before the dialog can be shown, so this count is
                        // the number of trusted non-group instances. When it is zero, the "no
                        // instances" message replaces the empty list.
                        if (trustedInstances.getCount() > 0) {
                            trustedInstances.setVisibility(View.VISIBLE);
                            messageNoInstances.setVisibility(View.GONE);

                        } else {
                            trustedInstances.setVisibility(View.GONE);
                            messageNoInstances.setVisibility(View.VISIBLE);
                        }
                        aliasField.setHint(R.string.hint_instanceAliasGroup);
                        hashField.setVisibility(View.GONE);
                        codeField.setVisibility(View.GONE);

                    } else {
                        trustedInstances.setVisibility(View.GONE);
                        messageNoInstances.setVisibility(View.GONE);

                        aliasField.setHint(R.string.hint_instanceAlias);
                        hashField.setVisibility(View.VISIBLE);
                        codeField.setVisibility(View.VISIBLE);
                    }
                }
            });
            instances = database.query("instance_alias, instance_name",
                    "instance",
                    "instance_trusted = 1 AND instance_group = 0",
                    "instance_alias",
                    "instance_alias");
            // Positions in this list match the rows of instances one to one, since both come from
            // the same loop.
            ArrayList<String> trusted_instances = new ArrayList<>();
            if (instances != null) {
                for (ArrayList<String> row : instances) {
                    trusted_instances.add(row.get(0));
                }
            }
            // Multiple choice mode lets checked positions accumulate, so getCheckedItemPositions
            // reports every ticked row and not just the last one clicked.
            trustedInstances.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.trusted_instance_list_item, R.id.instanceAlias, trusted_instances);
            trustedInstances.setAdapter(adapter);
            trustedInstances.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The selection is rebuilt from scratch from the checked positions on every
                    // click, so unticking a row removes it. The result follows list order, not
                    // click order.
                    selectedList.clear();
                    SparseBooleanArray sparseBooleanArray = trustedInstances.getCheckedItemPositions();
                    for (int i = 0; i < trustedInstances.getCount(); i++) {
                        // Child views exist only for rows on screen, so the index is shifted by
                        // the first visible position. For example, with position 3 first on
                        // screen, item 5 is child 2.
                        View row = trustedInstances.getChildAt(i - trustedInstances.getFirstVisiblePosition()); // Null for a row not laid out.
                        if (row != null) row.setBackgroundColor(Color.WHITE);
                        if (sparseBooleanArray.get(i)) {
                            selectedList.add((String) trustedInstances.getItemAtPosition(i)); // Add instances.
                            if (row != null) row.setBackgroundColor(Color.LTGRAY); // Shade selected.
                        }
                    }
                }
            });

            // The empty positive handler only makes the button appear. Its click is replaced after
            // show() by a listener that dismisses the dialog only when validation passes, so a
            // rejected input leaves the form open.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView)
                    .setTitle(context.getString(R.string.dialog_title_instance_add))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Replaced by the listener set on the button below.
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });

            dialog = dialogBuilder.create();

            // The visible-password variation with the no-suggestions flag keeps the keyboard from
            // offering suggestions on the alias, while sentence capitalisation still applies.
            aliasField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            aliasField.setImeOptions(EditorInfo.IME_ACTION_NEXT);

            hashField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            hashField.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // Wraps the text over several lines while Enter still triggers the IME action.
            hashField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            hashField.setHorizontallyScrolling(false);
            hashField.setVerticalScrollBarEnabled(true);

            // Between four and ten wrapped lines are shown, so a 64-character hash fits without
            // horizontal scrolling.
            hashField.setMinLines(4);
            hashField.setMaxLines(10);

            codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // AlertDialog creates its buttons only when shown, so getButton below must run after
            // this call.
            dialog.show();

            // Done, Go or Send on the keyboard hides it and submits through the positive button's
            // listener, which closes the dialog only when the input passes its checks. Returning
            // false leaves the event unconsumed.
            hashField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    return false;
                }
            });
            // Works like the hash field's handler, except that it then cancels the dialog, so Done
            // on the code field closes the form even when validation rejected the input.
            codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {

                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Submit.
                        dialog.cancel();

                    }
                    return false;
                }
            });
            // Builds group data if the group box is checked, then runs the checks in order. The
            // first failing check shows a short error and keeps the dialog open. Only when every
            // check passes is the row inserted and the dialog dismissed.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the alias is trimmed. Spaces in code or hash count toward the length
                    // checks below.
                    String alias = aliasField.getText().toString().trim();
                    String code = codeField.getText().toString();
                    String hash = hashField.getText().toString();
                    StringBuilder groupAlias = new StringBuilder();
                    StringBuilder instanceName = new StringBuilder();
                    // For each selected alias, both the alias and its stored name are appended.
                    // For example, selecting Ann (name n1) and Bob (name n2) gives groupAlias
                    // "Ann,Bob" and instanceName "n1,n2".
                    if (instanceGroup.isChecked()) {
                        for (String trusted_alias : selectedList) {
                            groupAlias.append(trusted_alias).append(",");
                            // selectedList can only hold aliases taken from instances, so when
                            // instances is null this inner loop is never reached.
                            for (ArrayList<String> row : instances) {
                                if (Objects.equals(row.get(0), trusted_alias)) {
                                    instanceName.append(row.get(1)).append(",");
                                    break;
                                }
                            }
                        }
                        // Drops the trailing comma. Empty builders stay empty.
                        if (groupAlias.length() > 0) {
                            groupAlias.deleteCharAt(groupAlias.length() - 1);
                        }
                        if (instanceName.length() > 0) {
                            instanceName.deleteCharAt(instanceName.length() - 1);
                        }
                        Log.d("InstanceUtility", "groupAlias = " + groupAlias);

                        // A group saved with a blank alias is named by its members' aliases, for
                        // example "Ann,Bob".
                        if (alias.equals("")) {
                            alias = groupAlias.toString();
                        }
                    }
                    // Empty for a single instance, because instanceName is filled only in group
                    // mode.
                    String group_name = instanceName.toString();
                    // The single-instance rules are: an alias, then at least one of code or hash,
                    // a hash of exactly 64 characters if given, and a code of at least 9
                    // characters if given. For example, a 63-character hash is rejected even when
                    // a valid code is also entered.
                    if (!instanceGroup.isChecked() && alias.equals("")) {
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_no_alias), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else if (!instanceGroup.isChecked() && (code.equals("") && hash.equals(""))) {
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_no_code), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else if (!instanceGroup.isChecked() && (!hash.equals("") && hash.length() != 64)) {
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_invalid_hash, 64), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else if (!instanceGroup.isChecked() && (!code.equals("") && code.length() < 9)) {
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_invalid_code, 9), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else if (instanceGroup.isChecked() && selectedList.size() <= 1) {
                        // Only allow groups of two or more.
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_no_selected_instances), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else if (instanceGroup.isChecked() && (database.selectValue("instance_name", "instance", "instance_name = " + DatabaseUtils.sqlEscapeString(group_name)) != null)) {
                        // If a group of the same instances has already been saved.
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_group_already_used), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else if (database.selectValue("instance_alias", "instance", "instance_alias = " + DatabaseUtils.sqlEscapeString(alias)) != null) {
                        // If an instance with the same alias has already been saved.
                        Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_alias_already_used, alias), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                    } else {
                        // The hash is derived from the code only when no hash was typed. If both
                        // are entered, the typed hash is saved and the code is not used.
                        if (hash.equals("") && !code.equals("")) {
                            hash = ConnectionUtility.getInstanceHash(code);
                        }
                        // The group flag comes from the checkbox. For a single instance the name
                        // argument is the empty group_name.
                        String result = database.insertInstance(group_name, "", alias, instanceGroup.isChecked(), false, hash);
                        if (result.equals("OK")) {

                            // On success the list is refreshed through a local broadcast, not by
                            // calling reloadInstances directly.
                            Intent intent = new Intent("app.cymevio.one.RELOAD_INSTANCES_AND_REFRESH");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        } else {
                            Utility.showSimpleSnackbar(view.getContext(), mainView, view.getContext().getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                        }
                        // The dialog closes whether the insert succeeded or failed, because a
                        // database error is not something the user can correct in the form.
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * With withoutDialog, only the trust flag is written. Problems are left alone, the list is not
     * reloaded, and only a failure is reported. The confirmed path also clears problems when
     * trusting and then reloads the list.
     */
    static void changeTrustStatus(final Context context, final Friend friend, final boolean newTrusted, boolean withoutDialog) {
        final ConnectionDatabase database = ConnectionDatabase.getInstance(context);

        final View view = ((Activity) context).findViewById(R.id.main_content);
        if (withoutDialog) {
            String result = database.updateInstanceTrusted(friend.alias, newTrusted);
            if (!result.equals("OK")) {
                Utility.showSimpleSnackbar(context, view, context.getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
            }
        } else {
            String message = "";
            // The message picks the trusted or untrusted wording, then adds a blank line and the
            // confirmation question.
            message += newTrusted ? context.getString(R.string.message_instance_make_trusted, friend.alias) : context.getString(R.string.message_instance_make_untrusted, friend.alias);
            message += "\n\n";
            message += context.getString(R.string.message_are_you_sure);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.dialog_title_change_trust_status))
                    .setMessage(message)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String result = database.updateInstanceTrusted(friend.alias, newTrusted);
                            // Making an instance trusted also clears its recorded problems once
                            // the trust update succeeded; the result reported is then the one from
                            // that second update.
                            if (newTrusted && result.equals("OK")) {
                                result = database.updateInstanceProblems(friend.alias, "");
                            }
                            if (result.equals("OK")) {
                                // The "" or "un" argument is filled into the success text, so one
                                // string resource serves both directions.
                                Utility.showSimpleSnackbar(context, view, context.getString(R.string.message_instance_trust_status_changed, friend.alias, newTrusted ? "" : "un"), Snackbar.LENGTH_LONG, 0, R.color.colorSuccess);
                                reloadInstances(context, false);
                            } else {
                                Utility.showSimpleSnackbar(context, view, context.getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                            }
                        }
                    }).
                    setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            builder.show();
        }
    }

    /**
     * Shows the instance's current problems text in a confirmation. On Yes it stores an empty
     * problems text and reloads the list; on Cancel nothing changes.
     */
    static void clearProblems(final Context context, final Friend friend) {
        final ConnectionDatabase database = ConnectionDatabase.getInstance(context);

        View view = ((Activity) context).findViewById(R.id.main_content);

        String message = "";
        message += context.getString(R.string.message_instance_clear_problems, friend.alias, friend.problems);
        message += "\n\n";
        message += context.getString(R.string.message_are_you_sure);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_title_clear_problems))
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String result = database.updateInstanceProblems(friend.alias, "");
                        if (result.equals("OK")) {
                            Utility.showSimpleSnackbar(context, view, context.getString(R.string.message_instance_problems_cleared, friend.alias), Snackbar.LENGTH_LONG, 0, R.color.colorSuccess);
                            reloadInstances(context, false);
                        } else {
                            Utility.showSimpleSnackbar(context, view, context.getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                        }
                    }
                }).
                setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.show();
    }

    /**
     * Loads the saved row for instanceAlias and fills the form from it. Group or single mode is
     * fixed by the stored group flag. The OK listener validates, renames, then updates either the
     * member names or the trust flag, and reloads the list.
     */
    public static void editInstance(final Context context, String instanceAlias) {
        final ConnectionDatabase database = ConnectionDatabase.getInstance(context);

        final View mainView;
        final EditText aliasField, nameField, trustScore, connections, networks, birthDateField, problems;
        final View nameLayout, trustedLayout, birthDateLayout, problemsLayout;
        final TextView trustScoreLabel;
        final CheckBox instanceTrusted, instanceGroup;
        final String originalAlias;
        final AlertDialog dialog;
        final ArrayList<String> selectedList = new ArrayList<>();
        final ArrayList<ArrayList<String>> rows;

        mainView = ((Activity) context).findViewById(R.id.main_content);

        // Inflate and set the layout for the dialog and pass null as the parent view
        // because its going in the dialog layout.

        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.dialog_instance_edit, null);
        aliasField = dialogView.findViewById(R.id.instanceAlias);
        nameField = dialogView.findViewById(R.id.instanceName);
        nameLayout = dialogView.findViewById(R.id.instanceNameLayout); // Layout holding Name Field for updating visibility.
        instanceTrusted = dialogView.findViewById(R.id.instanceTrusted);
        trustedLayout = dialogView.findViewById(R.id.instanceTrustedLayout);
        instanceGroup = dialogView.findViewById(R.id.instanceGroup);
        trustScoreLabel = dialogView.findViewById(R.id.instanceTrustScoreLabel);
        trustScore = dialogView.findViewById(R.id.instanceTrustScore);
        birthDateField = dialogView.findViewById(R.id.instanceBirthDate);
        birthDateLayout = dialogView.findViewById(R.id.instanceBirthDateLayout);
        problems = dialogView.findViewById(R.id.instanceProblems);
        problemsLayout = dialogView.findViewById(R.id.instanceProblemsLayout);
        connections = dialogView.findViewById(R.id.connections);
        networks = dialogView.findViewById(R.id.networks);

        final ListView trustedInstances = dialogView.findViewById(R.id.trustedInstances);
        final TextView messageNoInstances = dialogView.findViewById(R.id.messageNoInstances);

        // Takes the first returned row, so instanceAlias must name a saved row. Column indexes are
        // 0 alias, 1 name, 2 birth date, 3 trusted, 4 trust score, 5 problems, 6 code and 7 group.
        ArrayList<String> existingDetails = database.query("instance_alias, instance_name, instance_birth_date, instance_trusted, instance_trust_score, instance_problems, instance_code, instance_group",
                "instance",
                "instance_alias = " + DatabaseUtils.sqlEscapeString(instanceAlias),
                "instance_alias, instance_name, instance_birth_date, instance_trusted", null).get(0);
        aliasField.setText(existingDetails.get(0));
        // The original alias stays the key for the rename and lets the duplicate check skip an
        // unchanged alias.
        originalAlias = existingDetails.get(0);
        String instanceCode = existingDetails.get(6);

        nameField.setText(existingDetails.get(1));
        // Flags are stored as text, and "1" means true.
        instanceGroup.setChecked(existingDetails.get(7).equals("1"));
        // In group mode the single-instance fields are hidden and the member list is shown. In
        // single mode the group checkbox itself is hidden, so an instance cannot be turned into a
        // group or back.
        if (instanceGroup.isChecked()) {
            nameLayout.setVisibility(View.GONE); // nameField has separate layout so only that field is hidden.
            trustedLayout.setVisibility(View.GONE);
            birthDateLayout.setVisibility(View.GONE);
            problemsLayout.setVisibility(View.GONE);
            trustedInstances.setVisibility(View.VISIBLE);
        } else {
            instanceGroup.setVisibility(View.GONE);
            String birthDateString = "";
            try {
                // A missing or non-numeric birth date makes Long.valueOf throw, so the field is
                // left blank.
                birthDateString = Utility.dateFormat.format(Long.valueOf(existingDetails.get(2)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            birthDateField.setText(birthDateString);
            instanceTrusted.setChecked(existingDetails.get(3).equals("1"));
            // INVISIBLE rather than GONE keeps the score's space in the layout for untrusted
            // instances.
            if (existingDetails.get(3).equals("1")) { // If instance is trusted.
                trustScoreLabel.setVisibility(View.VISIBLE);
                trustScore.setVisibility(View.VISIBLE);
                trustScore.setText(existingDetails.get(4));
            } else {
                trustScoreLabel.setVisibility(View.INVISIBLE);
                trustScore.setVisibility(View.INVISIBLE);
            }
            problems.setText(existingDetails.get(5));
        }
        // Only currently trusted non-group instances are listed. A stored member that has since
        // lost trust has no row, so it cannot be preselected and is left out of the name written
        // on save.
        rows = database.query("instance_alias, instance_name",
                "instance",
                "instance_trusted = 1 AND instance_group = 0",
                "instance_alias",
                "instance_alias");
        ArrayList<String> trusted_instances = new ArrayList<>();
        if (rows != null) {
            for (ArrayList<String> row : rows) {
                trusted_instances.add(row.get(0));
            }
        }
        // The member list is wired up only for groups. For single instances selectedList stays
        // empty.
        if (instanceGroup.isChecked()) {
            trustedInstances.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            final ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.trusted_instance_list_item, R.id.instanceAlias, trusted_instances);
            trustedInstances.setAdapter(adapter);
            trustedInstances.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectedList.clear();
                    SparseBooleanArray sparseBooleanArray = trustedInstances.getCheckedItemPositions();
                    for (int i = 0; i < trustedInstances.getCount(); i++) {
                        View row = trustedInstances.getChildAt(i - trustedInstances.getFirstVisiblePosition()); // Null for a row not laid out.
                        if (row != null) row.setBackgroundColor(Color.WHITE);
                        if (sparseBooleanArray.get(i)) {
                            selectedList.add((String) trustedInstances.getItemAtPosition(i)); // Add instances.
                            if (row != null) row.setBackgroundColor(Color.LTGRAY); // Shade selected.
                        }
                    }
                }
            });
            if (trustedInstances.getCount() > 0) {
                trustedInstances.setVisibility(View.VISIBLE);
                messageNoInstances.setVisibility(View.GONE);
                // Pre-select the group's members once the list rows exist.
                new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // The name field is hidden for groups but still holds the stored
                        // comma-joined member names, which drive the preselection.
                        String[] groupInstances = nameField.getText().toString().split(",");
                        selectedList.clear();
                        String alias;
                        for (int i = 0; i < trustedInstances.getCount(); i++) {
                            // Every row is first unticked and unshaded, so only stored members end
                            // up checked.
                            trustedInstances.setItemChecked(i, false);
                            View row = trustedInstances.getChildAt(i - trustedInstances.getFirstVisiblePosition()); // Null for a row not laid out.
                            if (row != null) row.setBackgroundColor(Color.WHITE);
                            alias = (String) trustedInstances.getItemAtPosition(i);
                            for (String instance : groupInstances) {
                                // Each stored name is looked up to find its alias and compared
                                // with this row. This costs one query per member for each list
                                // row, for example 20 rows times 3 members makes 60 queries.
                                String memberAlias = database.selectValue("instance_alias", "instance", "instance_name = " + DatabaseUtils.sqlEscapeString(instance));
                                if (memberAlias != null && memberAlias.equals(alias)) {
                                    trustedInstances.setItemChecked(i, true);
                                    selectedList.add((String) trustedInstances.getItemAtPosition(i)); // Add instances.
                                    if (row != null) row.setBackgroundColor(Color.LTGRAY); // Shade selected.
                                    break;
                                }
                            }
                        }
                    }
                }.start();
            } else {
                trustedInstances.setVisibility(View.GONE);
                messageNoInstances.setVisibility(View.VISIBLE);
            }
        }

        // Same placeholder pattern as in addInstance: the real OK handler is attached after show()
        // so that failed checks keep the dialog open.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogView)
                .setTitle(context.getString(R.string.dialog_title_instance_edit))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced by the listener set on the button below.
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        dialog = dialogBuilder.create();
        aliasField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        aliasField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        dialog.show();
        // Rebuilds the group data exactly as addInstance does, then checks in order: an alias for
        // single instances, at least two members for groups, a unique alias if it changed, and
        // that the alias differs from MainActivity.username. The first failure shows an error and
        // keeps the dialog open.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This holds the edited alias and shadows the method parameter of the same name.
                String instanceAlias = aliasField.getText().toString().trim();
                // Read for both modes but written only for single instances.
                boolean trusted = instanceTrusted.isChecked();
                StringBuilder groupAlias = new StringBuilder();
                StringBuilder instanceName = new StringBuilder();
                if (instanceGroup.isChecked()) {
                    for (String trusted_alias : selectedList) {
                        groupAlias.append(trusted_alias).append(",");
                        for (ArrayList<String> row : rows) {
                            if (Objects.equals(row.get(0), trusted_alias)) {
                                instanceName.append(row.get(1)).append(",");
                                break;
                            }
                        }
                    }
                    if (groupAlias.length() > 0) {
                        groupAlias.deleteCharAt(groupAlias.length() - 1);
                    }
                    if (instanceName.length() > 0) {
                        instanceName.deleteCharAt(instanceName.length() - 1);
                    }
                    Log.d("InstanceUtility", "groupAlias = " + groupAlias);

                    if (instanceAlias.equals("")) {
                        instanceAlias = groupAlias.toString();
                    }
                }

                if (!instanceGroup.isChecked() && instanceAlias.equals("")) {
                    Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_no_alias), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                } else if (instanceGroup.isChecked() && selectedList.size() <= 1) {
                    // Only allow groups of two or more.
                    Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_no_selected_instances), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                } else if (!instanceAlias.equals(originalAlias) && (database.selectValue("instance_alias", "instance", "instance_alias = " + DatabaseUtils.sqlEscapeString(instanceAlias)) != null)) {
                    // If an instance with the same alias has already been saved.
                    Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_alias_already_used, instanceAlias), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                } else if (instanceAlias.equals(MainActivity.username)) {
                    // If instance alias is the same as current user name.
                    Utility.showSimpleSnackbar(view.getContext(), view, view.getContext().getString(R.string.message_alias_is_username, instanceAlias), Snackbar.LENGTH_SHORT, 0, R.color.colorError);
                } else {
                    // The row is found by the alias it had when the dialog opened. The name is
                    // replaced afterwards, keyed by the new alias, so these two updates must stay
                    // in this order.
                    String result = database.updateInstanceAlias(originalAlias, instanceAlias);
                    // If the rename fails, neither the name nor the trust flag is touched. If the
                    // second update fails, the error is shown but the list is still reloaded,
                    // because the rename already took effect.
                    if (result.equals("OK")) {
                        if (instanceGroup.isChecked()) { // If editing a group, update its member instances.
                            result = database.updateInstanceName(instanceAlias, instanceName.toString());
                        } else {
                            result = database.updateInstanceTrusted(instanceAlias, trusted);
                        }
                        if (!result.equals("OK")) {
                            Utility.showSimpleSnackbar(context, mainView, context.getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                        }
                        reloadInstances(context, false);
                    } else {
                        Utility.showSimpleSnackbar(context, mainView, context.getString(R.string.message_sql_exception, result), Snackbar.LENGTH_LONG, 0, R.color.colorError);
                    }
                    // As in addInstance, the dialog closes after any database outcome, success or
                    // failure.
                    dialog.dismiss();
                }
            }
        };
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onClickListener);
    }

    // Spaces out the code's characters, with a wider gap after every third one.
    static String formatInstanceCode(String input) {
        if (input == null) {
            return "";
        }
        StringBuilder displayCode = new StringBuilder();
        // For example, "ABCDEFG" becomes "A B C   D E F   G": one space after each character, two
        // more after every third, and the trailing gap is trimmed. A null input returns "".
        for (int i = 0; i < input.length(); i++) {
            displayCode.append(input.charAt(i)).append(" ");
            if ((i + 1) % 3 == 0) {
                displayCode.append("  ");
            }
        }
        return displayCode.toString().trim();
    }

    /**
     * Rebuilds the instance list from the database through the current filter. It splits rows into
     * connected and disconnected, refills the first fragment's adapter with connected ones first,
     * updates the tab count and may request a server scan.
     */
    public static void reloadInstances(final Context context, final boolean signIn) {
        ConnectionDatabase database = ConnectionDatabase.getInstance(context);

        // Expects the fragment at index 0 to be the instance fragment, with its adapter already
        // created.
        final MainActivity.InstanceFragment fragment = (MainActivity.InstanceFragment)
                MainActivity.getFragment(context, 0);

        // An empty instanceFilter becomes a null selection. Otherwise the filter text is passed as
        // the selection clause.
        String selection = "";
        if (!MainActivity.instanceFilter.equals("")) {
            selection += MainActivity.instanceFilter;
        }
        if (selection.equals("")) {
            selection = null;
        }

        // Cleared before the scan so that an instance no longer marked "Unverified" does not stay
        // referenced.
        ConnectionSyncer.unverifiedInstance = null;

        ArrayList<Friend> connectedInstances = new ArrayList<>();
        ArrayList<Friend> disconnectedInstances = new ArrayList<>();

        // The column order here differs from editInstance: 0 name, 1 birth date, 2 alias, 3 group,
        // 4 trusted, 5 trust score, 6 problems, 7 code and 8 hash.
        ArrayList<ArrayList<String>> instances = database.query("instance_name, instance_birth_date, instance_alias, instance_group, instance_trusted, instance_trust_score, instance_problems, instance_code, instance_hash",
                "instance",
                selection,
                "instance_alias", "instance_alias");
        if (instances != null) {
            for (ArrayList<String> row : instances) { // Sort saved instances into connected and disconnected ones.

                String instanceName = row.get(0);
                String instanceBirthDate = row.get(1);
                String instanceAlias = row.get(2);
                String instanceGroup = row.get(3);
                String instanceTrusted = row.get(4);
                String instanceTrustScore = row.get(5);
                String instanceProblems = row.get(6);
                String instanceCode = row.get(7);
                String instanceHash = row.get(8);

                // Integer.parseInt requires the trust score column to hold integer text. Anything
                // else throws and aborts the reload.
                Friend instance = new Friend(instanceName,
                        instanceBirthDate,
                        instanceAlias,
                        instanceGroup.equals("1"),
                        instanceTrusted.equals("1"),
                        Integer.parseInt(instanceTrustScore),
                        instanceProblems, instanceCode, instanceHash);

                // A single instance counts as connected when its name is connected. A group is
                // checked with its comma-joined member names. Everything else, including any group
                // that fails its check, goes to the disconnected list.
                if (!instance.isGroup() && WebAppInterface.isPeerConnected(instanceName)) {
                    connectedInstances.add(instance);
                } else if (instance.isGroup() && WebAppInterface.arePeersConnected(instanceName, false)) {
                    connectedInstances.add(instance);
                } else {
                    disconnectedInstances.add(instance);
                }

                // Only the last matching non-group row in query order is kept. For example, if two
                // rows are "Unverified", the one that comes later wins.
                if (!instance.isGroup() && instance.problems.equals("Unverified")) {
                    ConnectionSyncer.unverifiedInstance = instance;
                }
            }
        }

        // The adapter is emptied and refilled, connected first, each part keeping query order. For
        // example, connected B with disconnected A and C gives B, A, C.
        fragment.adapter.notifyDataSetInvalidated();
        fragment.adapter.clear();

        fragment.adapter.addAll(connectedInstances);
        fragment.adapter.addAll(disconnectedInstances);

        // The count is stored before setTabTitles is called.
        MainActivity.instanceCount = fragment.adapter.getCount();
        MainActivity.setTabTitles(context);

        // snapshotItems runs once the list is complete, just before observers are notified.
        fragment.adapter.snapshotItems();
        fragment.adapter.notifyDataSetChanged();

        // The check counts only rows that passed the filter. If the filter hides every connected
        // instance while scanning is enabled, the scan broadcast is still sent.
        if (MainActivity.scanningEnabled && connectedInstances.size() == 0) {
            Log.d("InstanceUtility", "reloadInstances - scanning");
            Intent intent = new Intent("app.cymevio.one.SCAN_SERVERS");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
