package com.telroren.app.content.global;

/**
 * App-wide constants shared by the models and screens.
 */
public class Constant {

    /**
     * Contact types a member can exchange, in display order. The spelling is the server's: each
     * entry is the JSON key of the contact data, the "type" sent with contact requests and the
     * Intent extra name used to pass a contact status back to a list. Lower-cased, each also names
     * the contact icons ic_<type>_square and ic_<type>_circle.
     */
    public static final String[] contactArr = {
            "facebook",
            "whatsApp",
            "weChat",
            "line",
            "phone",
            "instagram",
            "email"
    };

}
