// Stand-in for the doubango NGN registration event types: the outcomes of REGISTER and un-REGISTER.
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
	REGISTRATION_INPROGRESS,
	REGISTRATION_OK,
	REGISTRATION_NOK,
	UNREGISTRATION_INPROGRESS,
	UNREGISTRATION_OK,
	UNREGISTRATION_NOK
}
