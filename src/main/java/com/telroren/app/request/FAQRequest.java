/*
 * Fetches the FAQ question list and single answers from the server with authorized posts and
 * passes them to a delegate. The list reply is flattened into one ArrayList in which each accepted
 * category FAQ is followed by its accepted question FAQs, so a consumer tells them apart only by
 * the FAQ fields. Replies are routed by the type code carried on the connection. Anything other
 * than result "1", or a parse failure, reaches didFAQRequest_Error together with the server's
 * redirect and popup codes.
 */
package com.telroren.app.request;

import android.content.Context;

import com.telroren.app.R;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.module.FAQ;
import com.telroren.app.framework.connection.ConnectionBase;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.ETKeyValuePairList;
import com.telroren.app.framework.connection.ETUrlConnection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQRequest extends ConnectionBase implements
        ETConnection.ETConnectionListener {
    /**
     * Type codes carried on the connection that select the parse branch in didConnectionFinished.
     */
    public static final int FAQRequestType_GeQuestion = 1;
    public static final int FAQRequestType_GetAns = 2;

    private Context mContext;

    public interface Delegate {
        public void didFAQRequest_GetQuestionFinished(FAQRequest faqRequest, ArrayList<FAQ> faqList);

        public void didFAQRequest_GetAnsFinished(String message, String ans);

        /**
         * redirectActionType and showPopUpType come from the server on a data error and are 0 on
         * connection failures.
         */
        public void didFAQRequest_Error(FAQRequest sender,
                                        int requestType, String errorMessage, int redirectActionType, int showPopUpType, ETConnection.ConnectionErrorType errorType, int connectionErrorCode);
    }

    public Delegate mDelegate;

    public FAQRequest(Context context) {
        mContext = context;
    }

    /**
     * No form fields are sent; the reply depends only on the request's authorization.
     */
    public void getQuestion() {
        ETKeyValuePairList keyvaluePairList = new ETKeyValuePairList();

        postRequestWithAuth(AppGlobal.Server_Api + "/api/FAQ/GetQuestion",
                keyvaluePairList,
                FAQRequestType_GeQuestion);
    }

    public void getAnswer(String questionPkey) {
        ETKeyValuePairList keyvaluePairList = new ETKeyValuePairList();

        keyvaluePairList.add("questionKey", questionPkey);

        postRequestWithAuth(AppGlobal.Server_Api + "/api/FAQ/GetAnswer",
                keyvaluePairList,
                FAQRequestType_GetAns);
    }

    @Override
    public void didConnectionFinished(ETConnection eTConnection, JSONObject responseObject) {
        int requestType = ((ETUrlConnection) eTConnection).connectionType;
        // Unlike the failure callback below, the message starts empty, so a reply without
        // resultDict reports an empty message and both codes as 0.
        String message = "";
        int showPopUpType = 0;
        int redirectActionType = 0;

        try {
            if (responseObject.has("resultDict")) {
                JSONObject resultDict = responseObject.getJSONObject("resultDict");
                String result = resultDict.optString("result", "");
                message = resultDict.optString("message", "");
                // These are read before the result check so the error callback gets them even when
                // result is not 1; optInt yields 0 when a field is absent or not numeric.
                redirectActionType = resultDict.optInt("redirectActionType", 0);
                showPopUpType = resultDict.optInt("showPopUpType", 0);
                if (result.equals("1")) {

                    switch (((ETUrlConnection) eTConnection).connectionType) {
                        case FAQRequestType_GeQuestion: {
                            // getJSONArray throws when faqDatas is missing, which jumps to the
                            // catch and then to the error callback with the server's message,
                            // dropping any list built so far.
                            JSONArray faqDataArray = resultDict.getJSONArray("faqDatas");
                            ArrayList<FAQ> faqList = new ArrayList<>();
                            // Each category entry is followed by its questions
                            for (int i = 0; i < faqDataArray.length(); i++) {
                                JSONObject faqData = faqDataArray.getJSONObject(i);
                                FAQ faqTempData = new FAQ(faqData, true);
                                // A category without a name or ID is skipped together with all its
                                // questions, and a question without key or text is skipped alone;
                                // categories A (q1, q2) and B with a null ID (q3) give [A, q1,
                                // q2].
                                if (faqTempData.mCategory != null &&
                                        faqTempData.mCategoryID != null) {
                                    faqList.add(faqTempData);
                                    // An accepted category must have a questions array; if it
                                    // lacks one, the exception fails the whole reply.
                                    JSONArray faqArray = faqData.getJSONArray("questions");
                                    for (int j = 0; j < faqArray.length(); j++) {
                                        JSONObject faq = faqArray.getJSONObject(j);
                                        FAQ faqData2 = new FAQ(faq, false);
                                        if (faqData2.mPkey != null && faqData2.mQuestion != null) {
                                            faqList.add(faqData2);
                                        }
                                    }
                                }
                            }
                            if (mDelegate != null) {
                                mDelegate.didFAQRequest_GetQuestionFinished(this, faqList);
                            }
                            break;
                        }
                        case FAQRequestType_GetAns: {
                            // A missing answer gives an empty string rather than an error.
                            String answers = resultDict.optString("answer", "");
                            if (mDelegate != null) {
                                mDelegate.didFAQRequest_GetAnsFinished(message, answers);
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Success always returns here, even when no delegate is set.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached for a missing resultDict, a result other than 1, or any JSON exception from the
        // parsing above.
        if (mDelegate != null) {
            mDelegate.didFAQRequest_Error(this,
                    requestType,
                    message,
                    redirectActionType,
                    showPopUpType,
                    ETConnection.ConnectionErrorType.DataReturnZero,
                    eTConnection.connectionResponseCode);
        }
    }

    @Override
    public void didConnectionFailed(ETConnection eTConnection, ETConnection.ConnectionErrorType eTErrorType) {
        int requestType = ((ETUrlConnection) eTConnection).connectionType;
        // Connection failures use the localized failure message with zero redirect and popup
        // codes.
        String message = mContext.getResources().getString(R.string.Connection_Fail_Message);
        if (mDelegate != null) {
            mDelegate.didFAQRequest_Error(this,
                    requestType,
                    message,
                    0,
                    0,
                    eTErrorType,
                    eTConnection.connectionResponseCode);
        }
    }


}
