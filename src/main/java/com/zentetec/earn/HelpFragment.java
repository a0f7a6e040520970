/*
 * Builds a help screen whose three rows open a Zendesk help center, a ticket-choice dialog and
 * Zopim live chat. onCreateView loads stored user data into session, initialises the Zendesk SDK
 * and sets an anonymous identity from that data, wires the rows to onClick and highlights the help
 * tab in the host's bottom bar. onClick dispatches by view id to one launcher, which sets the SDK
 * state it needs before starting a library activity. The host is cast to MainFragmentActivity, so
 * the fragment expects to live inside that activity.
 */
package com.zentetec.earn;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;

public class HelpFragment extends com.zentetec.earn.utils.CleanupFragment implements View.OnClickListener {


    /**
     * Read by setupZendesk and openLiveChat for email, user id and name; it is assigned in
     * onCreateView, before the rows get click listeners, so the launchers always see it set.
     */
    private com.zentetec.earn.utils.UserPrefs session;

    private TextView knowledgeBaseText;
    private TextView requestText;
    private TextView liveChatText;

    @Override
    public void release() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.help_fragment, null);

        // Created before setupZendesk because the identity built there reads email and user id
        // from it.
        session = new com.zentetec.earn.utils.UserPrefs(getActivity());

        setupZendesk();

        RelativeLayout kbRL = (RelativeLayout) view.findViewById(R.id.kbRL);
        RelativeLayout rtRL = (RelativeLayout) view.findViewById(R.id.rtRL);
        RelativeLayout lcRL = (RelativeLayout) view.findViewById(R.id.lcRL);

        kbRL.setOnClickListener(this);
        rtRL.setOnClickListener(this);
        lcRL.setOnClickListener(this);


        knowledgeBaseText = (TextView) view.findViewById(R.id.kbTV);
        requestText = (TextView) view.findViewById(R.id.rtTV);
        liveChatText = (TextView) view.findViewById(R.id.lcTV);


        ((MainFragmentActivity) getActivity()).bottomBarHelper.reset();
        ((MainFragmentActivity) getActivity()).bottomBarHelper.select(R.id.bottomHelpTV);

        return view;
    }


    private void setupZendesk() {
        // URL, app id and OAuth client id all come from string resources; the callback only writes
        // log lines and does not gate anything below.
        ZendeskConfig.INSTANCE.init(getActivity(), getString(R.string.zd_url), getString(R.string.zd_appid),
                getString(R.string.zd_oauth),
                new ZendeskCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        logSuccess((String) result);
                    }

                    public void logSuccess(String s) {
                        com.zentetec.earn.utils.Logger.logInfo("Success" + s);
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        // Logs status, body, body type and the HTTP, conversion and network error
                        // flags in one line, split by separator markers.
                        com.zentetec.earn.utils.Logger.logInfo("Error" + error.getStatus() + "======" + error.getResponseBody() + "=g=====" + error.getResponseBodyType() + "=dd=====" + error.isHTTPError() + "====sds=====" +
                                error.isConversionError() + "==s===" + error.isNetworkError());
                    }
                });

        Identity identity = new AnonymousIdentity.Builder()
                .withEmailIdentifier(session.getEmail() + "-" + session.getUserId() + "-" + getString(R.string.mojo_clone_number))
                .withExternalIdentifier(session.getUserId() + "-" + getString(R.string.mojo_clone_number))
                .build();

        // Set right after init so the support screens opened later act for this user.
        ZendeskConfig.INSTANCE.setIdentity(identity);
    }


    @Override
    public void onClick(View v) {

        // A click from any view other than the three rows does nothing.
        if (v.getId() == R.id.kbRL) {
            openKnowledgeBase();
        } else if (v.getId() == R.id.rtRL) {
            openRequests();
        } else if (v.getId() == R.id.lcRL) {
            openLiveChat();
        }
    }

    private void openKnowledgeBase() {

        // Set before showing the help center so a contact form opened from there uses the subject
        // from FeedbackConfiguration.
        ZendeskConfig.INSTANCE.setContactConfiguration(new FeedbackConfiguration());


        new SupportActivity.Builder().show(getActivity());
    }

    private void openRequests() {


        final ArrayList<Object> objects;
        // A non-null result holds the dialog at index 0 and two buttons at 1 and 2; with null, no
        // dialog appears and the method does nothing.
        objects = com.zentetec.earn.utils.DialogHelper.showHtmlMessage(getActivity(), "Do you want to create a new ticket or want to check your previous ones?");

        if (objects != null) {

            final Dialog dialog;
            Button okButton;
            final Button yesButton;

            dialog = (Dialog) objects.get(0);
            okButton = (Button) objects.get(1);
            yesButton = (Button) objects.get(2);

            // The second button is hidden by default in that dialog, so it is shown here to offer
            // two choices; each choice dismisses the dialog before starting its activity.
            yesButton.setVisibility(View.VISIBLE);
            okButton.setText("Create New");

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent(getActivity(), ContactZendeskActivity.class);
                    getActivity().startActivity(intent);
                }
            });

            yesButton.setText("History");


            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();

                    Intent intent = new Intent(getActivity(), RequestActivity.class);
                    startActivity(intent);
                }
            });


            dialog.setCancelable(true);
            dialog.show();


            // Runs after show but before a user can tap Create New, so ContactZendeskActivity
            // still gets the custom subject.
            ZendeskConfig.INSTANCE.setContactConfiguration(new FeedbackConfiguration());
        }
    }


    private void openLiveChat() {
        // The phone number field carries the user id joined to the mojo_clone_number string, e.g.
        // 42-X, rather than a phone number.
        ZopimChat.setVisitorInfo(new VisitorInfo.Builder()
                .email(session.getEmail())
                .name(session.getUserName())
                .phoneNumber(session.getUserId() + "-" + getString(R.string.mojo_clone_number))
                .build());

        // Routes the chat to the department named after the app_name string.
        ZopimChat.SessionConfig config = new ZopimChat.SessionConfig().department(getString(R.string.app_name));
        ZopimChatActivity.startActivity(getActivity(), config);

    }

    /**
     * Overrides only the subject; with app name MyApp, requests are titled "Request processed on
     * MyApp".
     */
    class FeedbackConfiguration extends BaseZendeskFeedbackConfiguration {

        @Override
        public String getRequestSubject() {
            return "Request processed on " + getString(R.string.app_name);
        }
    }

    @Override
    public void onResume() {
        // The host's updateOnResume runs after the superclass call each time this fragment
        // resumes.
        super.onResume();
        ((MainFragmentActivity) getActivity()).updateOnResume();
    }
}
