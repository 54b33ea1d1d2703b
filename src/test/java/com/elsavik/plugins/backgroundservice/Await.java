/*
 * Test helpers: until polls a condition every 20 ms until it holds or the timeout passes, and rows
 * counts the stalled records of a TzDatabaseManager and closes the cursor.
 */
package com.elsavik.plugins.backgroundservice;

import java.util.function.BooleanSupplier;

/** Polls a condition that background threads of the app make true. */
final class Await {

    private Await() {
    }

    static boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so a condition that is already true
        // returns at once, even with a timeout of zero.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static int rows(TzDatabaseManager db) {
        android.database.Cursor cursor = db.stalledRecords();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
