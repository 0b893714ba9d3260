// Stand-in for the doubango NGN SIP service interface: stack, registration.
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService {

	boolean isRegistered();

	NgnSipStack getSipStack();

	boolean stopStack();

	boolean register(Context context);

	boolean unRegister();
}
