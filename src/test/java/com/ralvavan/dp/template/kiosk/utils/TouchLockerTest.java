/*
 * Checks that TouchLocker reports only crossings between unlocked and locked, not each lock or
 * unlock call.
 */
package com.ralvavan.dp.template.kiosk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchLockerTest {

    @Test
    public void listenerHearsOnlyChangesOfTheLockedState() {
        List<Boolean> states = new ArrayList<>();
        TouchLocker locker = TouchLocker.getInstance();
        // TouchLocker is a singleton, so a count left by another test is cleared first.
        locker.resetLockCount();
        locker.setListener(states::add);

        locker.lock();
        locker.lock();
        locker.unlock();
        assertEquals(Arrays.asList(true), states);
        locker.unlock();
        locker.unlock(); // more unlocks than locks
        assertEquals(Arrays.asList(true, false), states);
        locker.lock();
        locker.lock();
        // Resetting from a count of two fires one false, the fourth event.
        locker.resetLockCount();
        assertEquals(Arrays.asList(true, false, true, false), states);
        // Leaves the singleton without a reference to this test's list.
        locker.setListener(null);
    }
}
