/*
 * Timer task that hands each tick to the overlay's main-thread handler, which then runs its
 * updateTask.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import java.util.TimerTask;

final class FpsUpdateTask extends TimerTask
{
    private FpsOverlay owner;

    FpsUpdateTask(FpsOverlay fps)
    {
        owner = fps;
    }

    @Override
    public final void run()
    {
        owner.handler.post(owner.updateTask);
    }
}
