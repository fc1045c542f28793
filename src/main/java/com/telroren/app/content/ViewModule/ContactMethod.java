package com.telroren.app.content.ViewModule;

/**
 * View model of one way to contact a member, the contact counterpart of PaymentMethod. The member
 * profile only keeps a list of these; it has no fields of its own yet.
 */
public class ContactMethod {

}
