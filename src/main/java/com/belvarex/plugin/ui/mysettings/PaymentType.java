package com.belvarex.plugin.ui.mysettings;

/** One element of "paymentTypes" in the call.payment.type.get answer (Gson); the app reads none of its fields. */
public class PaymentType {
}
