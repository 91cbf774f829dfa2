package com.belvarex.plugin.ui.mysettings;

/**
 * A way to be paid out ("paymentTypes" of call.payment.type.get), parsed by Gson.
 */
public class PaymentType {
	private long id;
	private String name;
}
