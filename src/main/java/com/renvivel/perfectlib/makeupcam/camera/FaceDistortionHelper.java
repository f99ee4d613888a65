/*
 * Loads the face-distortion models named by a sticker template into the Venus engine, one slot per
 * detectable face, and keeps an on/off flag for each slot that is pushed to the live makeup
 * filter. setup builds a ModelSource for each template entry. loadModels maps each file and gives
 * Venus and the filter an intermediate buffer for each slot. pushFlags copies the per-slot
 * FlagHolder values into one shared boolean array and hands it to the filter. Venus calls run
 * under the owner's Venus write lock and face-flag pushes under the owner's monitor; enableModel
 * and disableModel need setup to have filled every slot first, because pushFlags reads every
 * holder.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.ymk.engine.MutableInteger;
import com.renvivel.thirdparty.com.google.common.io.Files;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class FaceDistortionHelper
{
    /*========================================================
       Members
     =======================================================*/
    private final FlagHolder[] flagHolders;
    private final int modelCount;
    private final StickerHelper owner;
    /**
     * Reused output array: pushFlags overwrites it in place, and getFlags hands out this same
     * array.
     */
    private final boolean[] flags;

    /*========================================================
       Methods
     =======================================================*/
    FaceDistortionHelper(@NonNull StickerHelper sticker)
    {
        owner = sticker;
        modelCount = owner.maxFaceCount;
        flagHolders = new FlagHolder[modelCount];
        flags = new boolean[modelCount];
    }

    @Nullable
    private static ByteBuffer mapModel(@NonNull ModelSource model)
    {
        final String path = model.path;
        // A null or empty path, which the default ModelSource gives, yields null, and the slot is
        // treated as having no model.
        if (TextUtils.isEmpty(path))
            return null;

        try
        {
            // Files.map memory-maps the whole file read-only; any failure is logged and reported
            // as null rather than thrown.
            return Files.map(new File(path));
        }
        catch (Throwable e)
        {
            Log.e("FaceDistortionHelper", "Files.map() failed.", e);
            return null;
        }
    }

    private void loadModels(@NonNull List<ModelSource> sources)
    {
        if (sources.isEmpty())
            throw new IllegalArgumentException("empty list");

        final int intermediateSize = getIntermediateSize();

        // if all models are invalid, we still can't set faceFlag to true;
        boolean allInvalid = true;

        // Sources are read by slot index for modelCount slots, so the list needs at least that
        // many entries; a shorter list throws here, and setup then turns every flag off.
        for (int i = 0, count = modelCount; i < count; ++i)
        {
            final ByteBuffer model = mapModel(sources.get(i));
            if (model == null)
            {
                // A slot that could not be loaded gets a fixed false flag, so later enableModel
                // calls cannot switch it on.
                flagHolders[i] = FlagHolder.create(false, false);
                continue; // try next one
            }

            // at least one model is valid
            allInvalid = false;

            final boolean enable = sources.get(i).enabled;
            // An entry marked enabled gets a fixed true flag; an entry not marked enabled gets a
            // mutable flag that starts true and is the kind enableModel and disableModel toggle.
            flagHolders[i] = FlagHolder.create(!enable, true);

            final byte[] intermediate = new byte[intermediateSize];
            owner.venusWriteLock.lock();
            try
            {
                // Venus fills the intermediate buffer from the mapped model while the write lock
                // is held; the filter receives the buffer only afterwards, outside the lock.
                owner.venus.SetFaceDistortionModel(model, intermediate, i);
            }
            finally
            {
                owner.venusWriteLock.unlock();
            }
            owner.filter.setFaceDistortionBuffer(intermediate, i);
        }
        // Throwing here sends setup to its failure path, which turns every slot off and disables
        // the feature.
        if (allInvalid)
            throw new IllegalStateException("no valid buffer been set");
    }

    private int getIntermediateSize()
    {
        final MutableInteger textureSize = new MutableInteger();
        owner.venusWriteLock.lock();
        try
        {
            // Venus reports the size through the MutableInteger out-parameter; a false return
            // aborts loading.
            if (!owner.venus.GetFaceDistortionIntermediateSize(textureSize))
                throw new RuntimeException("get intermediate size failed");
        }
        finally
        {
            owner.venusWriteLock.unlock();
        }
        return textureSize.value;
    }

    private void pushFlags()
    {
        // Example with three slots holding constant true, constant false and mutable true:
        // disableModel(2) pushes [true, false, false], while disableModel(0) changes nothing
        // because ConstantFlag ignores setFlag.
        for (int i = 0, count = modelCount; i < count; ++i)
            flags[i] = flagHolders[i].getFlag();
        synchronized (owner.lock)
        {
            owner.filter.setFaceFlags(flags);
        }
    }

    final void enableModel(int i)
    {
        flagHolders[i].setFlag(true);
        pushFlags();
    }

    /*========================================================
        Classes
     =======================================================*/
    abstract static class FlagHolder
    {
        /**
         * The private constructor keeps the two nested classes as the only subclasses.
         */
        private FlagHolder() { }

        @NonNull
        public static FlagHolder create(boolean user, boolean value)
        {
            // user picks a switchable flag when true and a fixed one when false; value is the
            // starting value in both cases.
            if (user)
                return new MutableFlag(value);
            else
                return new ConstantFlag(value);
        }

        public abstract void setFlag(boolean flag);

        public abstract boolean getFlag();

        static final class MutableFlag extends FlagHolder
        {
            private boolean value;

            private MutableFlag(boolean value)
            {
                this.value = value;
            }

            @Override
            public final void setFlag(final boolean flag)
            {
                value = flag;
            }

            @Override
            public final boolean getFlag()
            {
                return value;
            }
        }

        /**
         * Fixed flag: setFlag requests are ignored and getFlag always returns the constructor
         * value.
         */
        static final class ConstantFlag extends FlagHolder
        {
            private final boolean value;

            private ConstantFlag(boolean value)
            {
                this.value = value;
            }

            @Override
            public final void setFlag(final boolean flag)
            {

            }

            @Override
            public final boolean getFlag()
            {
                return value;
            }
        }
    }

    final void disableModel(int i)
    {
        flagHolders[i].setFlag(false);
        pushFlags();
    }

    final void setup(FunStickerTemplate template)
    {
        try
        {
            final List<ModelSource> models = new ArrayList<>();

            for (final FunStickerTemplate.FaceDistortion fdModel : template.getFaceDistortions())
            {
                // NONE entries and entries with no file name become a default source, whose empty
                // path makes that slot a fixed false.
                if (fdModel == FunStickerTemplate.FaceDistortion.NONE || TextUtils.isEmpty(fdModel.file_name))
                    models.add(new ModelSource());
                else
                    models.add(new ModelSource(fdModel.getFilePath(template.getFolderPath()), fdModel.enabled));
            }

            loadModels(models);
            // Runs only after loadModels returned normally, which means every slot has a holder.
            pushFlags();

            owner.filter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, true);
        }
        catch (Throwable error)
        {
            Log.d("FaceDistortionHelper", "setupModel failed", error);

            // loadModels may have stopped partway, so every slot is rebuilt as fixed false before
            // pushing, leaving no null holder behind.
            for (int i = 0, count = modelCount; i < count; ++i)
                flagHolders[i] = FlagHolder.create(false, false);

            pushFlags();

            owner.filter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, false);
        }
    }

    final boolean[] getFlags()
    {
        // Returns the live array rather than a copy; its contents change on the next pushFlags.
        return flags;
    }

    final static class ModelSource
    {
        final String path;
        final boolean enabled;

        /**
         * The empty path means no model is mapped, so the enabled value has no effect for such a
         * slot.
         */
        ModelSource()
        {
            this("", true);
        }

        ModelSource(String path, boolean enable)
        {
            this.path = path;
            enabled = enable;
        }
    }
}
