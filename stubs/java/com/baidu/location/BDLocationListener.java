// Stand-in for the Baidu location callback interface: location and point-of-interest results.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
