/*
 * Calls update and then refresh on the callback owner's target, in that order.
 */
package com.garvalix.mp3.sansinternet;

final class RefreshRunnable implements Runnable {
    final RefreshCallback owner;
    
    RefreshRunnable(RefreshCallback callback) {
        owner = callback;
    }
	
    @Override
    public void run() {
        owner.target.update();
        owner.target.refresh();
    }
}
