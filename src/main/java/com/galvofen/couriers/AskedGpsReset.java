/*
 * Runnable that, when run, sets the static MyFirebaseMessagingService.AskedGps flag back to false;
 * it only stores the service.
 */
package com.galvofen.couriers;

// сбрасывает флаг запроса GPS
class AskedGpsReset implements Runnable {
    final MyFirebaseMessagingService service;

    AskedGpsReset(final MyFirebaseMessagingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        MyFirebaseMessagingService.AskedGps = false;
    }
}
