package niki.maps.tamperebusradar;

import android.content.Context;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Initializes Mobile Ads and obtains the user's ad consent status,
 * showing the consent form when the status is unknown, and reports
 * the outcome through the init callback.
 */
public class AdManager {

    public interface AdManagerCallback {
        void onInitialized(InitStatus status);
    }

    /**
     * SUCCESS_NPA means only non-personalized ads may be requested.
     */
    public enum InitStatus {
        SUCCESS_FULL,
        SUCCESS_NPA,
        FAILED
    }

    /* Callback for the user. */
    private AdManagerCallback initCallback = null;
    /**
     * Listeners read this field when they fire, not when they were created, so a later
     * setParentContext call changes what they see.
     */
    private Context parentContext = null;
    private ConsentForm form = null;

    AdManager(Context parent, AdManagerCallback cb) {
        parentContext = parent;
        initCallback = cb;
        // Mobile Ads is initialized before the consent request, so initialization does not wait
        // for the consent result.
        MobileAds.initialize(parentContext, "ca-app-pub-0000000000000000~0000000000");

        // Get consent state. If in EEA region, the state should be updated.
        ConsentInformation consentInfo = ConsentInformation.getInstance(parentContext);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                // Context is critical, without it, we can't continue.
                if(parentContext == null) {
                    finishInit(false, ConsentStatus.UNKNOWN);
                    return;
                }

                // For the initial request, we check if the user
                // is currently from the EEA region. If not, we don't show a consent window.
                if(!ConsentInformation.getInstance(parentContext).isRequestLocationInEeaOrUnknown()) {
                    // The user is not from the EEA region, so personalized
                    // ads are used.
                    consentStatus = ConsentStatus.PERSONALIZED;
                }

                // Outside the EEA the reported status is ignored and always becomes PERSONALIZED,
                // so the callback gets SUCCESS_FULL.
                finishInit(true, consentStatus);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                finishInit(false, ConsentStatus.UNKNOWN);
            }
        });
    }

    /**
     * Passing null here makes a pending consent update report FAILED and keeps the consent form
     * from being built or shown.
     */
    public void setParentContext(Context parent) {
        parentContext = parent;
    }

    /**
     * Calls the initCallback after the initialization.
     * A failure reports FAILED; otherwise NON_PERSONALIZED reports SUCCESS_NPA,
     * PERSONALIZED reports SUCCESS_FULL and UNKNOWN shows the consent dialog.
     * @param success
     * @param consentStatus
     */
    private void finishInit(boolean success, ConsentStatus consentStatus) {
        // Without a callback nothing is reported, and an UNKNOWN status never reaches the consent
        // dialog either.
        if(initCallback == null) {
            Log.d("TampereBusRadar",
                    "No init callback specified.");
            return;
        }

        if(!success) {
            initCallback.onInitialized(InitStatus.FAILED);
        } else {

            switch(consentStatus) {
                // The callback is not called here. It is called later, when the consent form
                // closes or fails to load.
                case UNKNOWN:
                    // Consent still needed, ask the user.
                    showConsentDialog(); break;
                case NON_PERSONALIZED:
                    initCallback.onInitialized(InitStatus.SUCCESS_NPA); break;
                case PERSONALIZED:
                    initCallback.onInitialized(InitStatus.SUCCESS_FULL); break;
                // Any other status value counts as a failure.
                default:
                    initCallback.onInitialized(InitStatus.FAILED);
            }
        }

    }

    public void showConsentDialog() {
        // Set up a form.
        URL privacyUrl;
        try {
            privacyUrl = new URL("https://app.example/tbr/policy.html");
        } catch (MalformedURLException e) {
            // Handle error.
            finishInit(false, ConsentStatus.UNKNOWN);
            return;
        }
        // No callback is made on this path, so the caller never hears the outcome.
        if(parentContext == null)
            return; // No context -> Cannot continue.

        form = new ConsentForm.Builder(parentContext, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        showForm();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus,
                                                    Boolean userPrefersAdFree) {
                        // An unknown status is reported as a failure.
                        if(consentStatus == ConsentStatus.UNKNOWN)
                            finishInit(false, consentStatus);
                        else
                            // Proceed with continuing the init.
                            finishInit(true, consentStatus);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        finishInit(false, ConsentStatus.UNKNOWN);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Loading runs asynchronously. The form is shown only from onConsentFormLoaded, so form is
        // already assigned by then.
        form.load();
    }

    private void showForm() {
        if(form == null)
            return;

        if(parentContext == null)
            return; // No context -> Cannot continue.

        form.show();
    }

}
