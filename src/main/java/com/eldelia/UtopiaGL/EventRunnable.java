/*
 * Holds an event's type, time, three int and four float parameters and passes them unchanged to
 * JNILib.utopiaAddEvent when run, so the event can be posted to whichever thread should deliver
 * it.
 */
package com.eldelia.UtopiaGL;

class EventRunnable implements Runnable {
    int type;
    long time;
    int nParam1;
    int nParam2;
    int nParam3;
    float fParam1;
    float fParam2;
    float fParam3;
    float fParam4;

    EventRunnable(int type, long time, int nParam1, int nParam2, int nParam3, float fParam1, float fParam2, float fParam3, float fParam4) {
        this.type = type;
        this.time = time;
        this.nParam1 = nParam1;
        this.nParam2 = nParam2;
        this.nParam3 = nParam3;
        this.fParam1 = fParam1;
        this.fParam2 = fParam2;
        this.fParam3 = fParam3;
        this.fParam4 = fParam4;
    }

    public void run() {
        JNILib.utopiaAddEvent(type, time, nParam1, nParam2, nParam3, fParam1, fParam2, fParam3, fParam4);
    }

}
