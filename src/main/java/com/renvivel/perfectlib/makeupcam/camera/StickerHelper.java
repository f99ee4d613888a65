/*
 * Drives fun-sticker templates for a live makeup camera through the current StickerSession, which
 * holds one decoder for each face and scene sticker plus a FaceDistortionHelper. setTemplate stops
 * and discards the old session's decoders and builds a new session. That session's constructor
 * returns previously held Venus decoder indexes and then claims new ones. applyStickers then
 * pushes the session's sticker geometry to Venus, switches the filter's sticker and mirror
 * features and sets up face distortion, taking the shared Venus write lock for its Venus calls and
 * the caller's monitor for its filter calls. setStickerData feeds per-frame reset and display
 * flags to the decoders, and release stops decoding and hands the decoder indexes back.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.content.Context;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.cyberlink.clgpuimage.cosmetic.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.cosmetic.CLStickerLiveFilter;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.BaseVenus;
import com.renvivel.perfectlib.jniproxy.CUIMakeupLive;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class StickerHelper
{
    /*========================================================
       Members
     =======================================================*/
    final BaseVenus venus;
    /**
     * Live filter that receives mask templates, feature switches, distortion buffers and face
     * flags from this class and FaceDistortionHelper.
     */
    final CLMakeupLiveFilter filter;
    /**
     * Monitor supplied by the creator; it is held around the filter calls in applyStickers and
     * around face-flag pushes.
     */
    final Object lock;
    final int maxFaceCount = CUIMakeupLive.GetMaxDetectedFaceCount();
    /**
     * A single write lock shared through ApplyEffectCtrl, so Venus updates made here are
     * serialized with every other holder of that lock.
     */
    final ReentrantReadWriteLock.WriteLock venusWriteLock = ApplyEffectCtrl.VENUS_WRITE_LOCK;
    /**
     * Bitmask of Venus decoder indexes the current session has claimed: bit n set means index n
     * came from getDecoderIndex and has not yet been returned. Indexes must be below 32 to fit.
     */
    private final AtomicInteger decoderIndexes = new AtomicInteger(0);
    /**
     * Volatile so that a session swapped in by setTemplate is visible to other threads.
     */
    private volatile StickerSession session;
    private Context context;

    /*========================================================
       Methods
     =======================================================*/
    public static StickerHelper create(@NonNull Context context,
                                       @NonNull BaseVenus venus,
                                       @NonNull CLMakeupLiveFilter filter,
                                       @NonNull Object lock)
    {
        return new StickerHelper(context, venus, filter, lock);
    }

    private StickerHelper(@NonNull Context context,
                          @NonNull BaseVenus venus,
                          @NonNull CLMakeupLiveFilter filter,
                          @NonNull Object lock)
    {
        this.context = context.getApplicationContext();
        this.venus = venus;
        this.filter = filter;
        this.lock = lock;

        // set to NULL first
        this.session = new StickerSession(FunStickerTemplate.NULL, this);
    }

    final void applyStickers()
    {
        // Read once, so that every array built below comes from the same session even if
        // setTemplate swaps it meanwhile.
        final StickerSession session = this.session;

        //assign faceStickers info
        int[] faceStickerLayerCount = new int[maxFaceCount];
        // The outer arrays have one row per face slot, so the template may hold no more face
        // sticker groups than maxFaceCount. Rows for unused slots stay null while their layer
        // count stays 0.
        int[][] xDecoderWidths = new int[maxFaceCount][];
        int[][] xDecoderHeights = new int[maxFaceCount][];
        PointF[][] modelOffsets = new PointF[maxFaceCount][];
        float[][] modelScaleRatios = new float[maxFaceCount][];
        float[][] modelDepthRatios = new float[maxFaceCount][];
        PointF[][][] imageAnchorPoints = new PointF[maxFaceCount][][];
        int[][] anchorPointCounts = new int[maxFaceCount][];
        int[][] flags = new int[maxFaceCount][];


        int faceStickerLayerCountIndex = 0;
        // Counts across all groups to match session.faceStickers, which setUpDecoders filled group
        // by group in the same order. For example, groups of sizes 2 and 1 use decoders 0 and 1
        // and then 2, and faceStickerLayerCount starts [2, 1, 0, ...].
        int faceStickerIndex = 0;
        for (FunStickerTemplate.FaceStickerGroup faceStickerGroup : session.template.getFaceStickerGroups())
        {
            List<FunStickerTemplate.FaceSticker> faceStickers = faceStickerGroup.getFaceStickers();
            int faceStickerLayerSize = faceStickers.size();

            xDecoderWidths[faceStickerLayerCountIndex] = new int[faceStickerLayerSize];
            xDecoderHeights[faceStickerLayerCountIndex] = new int[faceStickerLayerSize];
            modelOffsets[faceStickerLayerCountIndex] = new PointF[faceStickerLayerSize];
            modelScaleRatios[faceStickerLayerCountIndex] = new float[faceStickerLayerSize];
            modelDepthRatios[faceStickerLayerCountIndex] = new float[faceStickerLayerSize];
            imageAnchorPoints[faceStickerLayerCountIndex] = new PointF[faceStickerLayerSize][];
            anchorPointCounts[faceStickerLayerCountIndex] = new int[faceStickerLayerSize];
            flags[faceStickerLayerCountIndex] = new int[faceStickerLayerSize];
            faceStickerLayerCount[faceStickerLayerCountIndex] = faceStickerLayerSize;

            for (int j = 0; j < faceStickerLayerSize; ++j)
            {
                DecodeInfo funSticker = session.faceStickers.get(faceStickerIndex);

                xDecoderWidths[faceStickerLayerCountIndex][j] = funSticker.width;
                xDecoderHeights[faceStickerLayerCountIndex][j] = funSticker.height;

                FunStickerTemplate.FaceSticker faceSticker = faceStickers.get(j);

                modelOffsets[faceStickerLayerCountIndex][j] = faceSticker.model_offset;
                modelScaleRatios[faceStickerLayerCountIndex][j] = faceSticker.model_scale_ratio;
                modelDepthRatios[faceStickerLayerCountIndex][j] = faceSticker.model_depth_ratio;
                final int anchorCount = faceSticker.image_anchor_point.size();
                // Anchors are copied into an array of exact size, and their count is passed
                // separately.
                imageAnchorPoints[faceStickerLayerCountIndex][j] = faceSticker.image_anchor_point.toArray(new PointF[anchorCount]);
                anchorPointCounts[faceStickerLayerCountIndex][j] = anchorCount;
                flags[faceStickerLayerCountIndex][j] = faceSticker.getStickerFlags();
                faceStickerIndex++;
            }
            faceStickerLayerCountIndex++;
        }

        //assign scene stickers info
        final int sceneStickerCount = session.template.getSceneStickers().size();
        int[] ssIndices = new int[sceneStickerCount];
        int[] spsImageWidth = new int[sceneStickerCount];
        int[] spsImageHeight = new int[sceneStickerCount];
        int[] ssFlags = new int[sceneStickerCount];
        int[] blendWidthList = new int[sceneStickerCount];
        int[] blendHeightList = new int[sceneStickerCount];


        for (int i = 0; i < sceneStickerCount; ++i)
        {
            DecodeInfo funSticker = session.sceneStickers.get(i);
            // session.sceneStickers and the template list are matched by position; both follow
            // template order.
            FunStickerTemplate.SceneSticker sceneSticker = (FunStickerTemplate.SceneSticker) session.template.getSceneStickers().get(i);

            ssIndices[i] = sceneSticker.getSceneIndex();
            spsImageWidth[i] = funSticker.width;
            spsImageHeight[i] = funSticker.height;
            ssFlags[i] = sceneSticker.getSceneFlags();

            // The height value is the decoded height minus the bottom inset: with a height of 400
            // and capInsetBottom 50 it is 350. The width slot takes capInsetTop unchanged.
            blendWidthList[i] = sceneSticker.capInsetTop;
            blendHeightList[i] = funSticker.height - sceneSticker.capInsetBottom;
        }

        synchronized (lock)
        {
            // Mask templates are reset before the new sticker info reaches Venus.
            filter.initMaskTemplates();
        }

        venusWriteLock.lock();
        try
        {
            venus.SetStickerInfo(xDecoderWidths,
                    xDecoderHeights,
                    modelOffsets,
                    modelScaleRatios,
                    modelDepthRatios,
                    imageAnchorPoints,
                    anchorPointCounts,
                    flags,
                    faceStickerLayerCount,
                    ssIndices,
                    spsImageWidth,
                    spsImageHeight,
                    ssFlags,
                    blendWidthList,
                    blendHeightList,
                    sceneStickerCount);

            // Only the first event of the template is passed to Venus.
            if (!session.template.getEvents().isEmpty())
            {
                //push event info to venus.
                FunStickerTemplate.Event eventID = (FunStickerTemplate.Event) session.template.getEvents().get(0);
                venus.SetEventInfo(eventID.getEventId(), eventID.getEventValue());
            }
        }
        finally
        {
            venusWriteLock.unlock();
        }

        synchronized (lock)
        {
            // Sticker rendering is switched on only when there are face sticker decoders, and
            // mirroring only when there are scene sticker decoders.
            filter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.STICKER, !session.faceStickers.isEmpty());
            filter.setMirrorEnabled(!session.sceneStickers.isEmpty());
        }

        // Distortion setup runs last and takes the Venus lock and the monitor on its own.
        session.distortion.setup(session.template);
    }

    /*=======================================================
        Setters
     =======================================================*/

    final void setTemplate(final @NonNull FunStickerTemplate template)
    {
        //reset the old decoded data
        for (DecodeInfo funEventStickerInfo : session.faceStickers)
            funEventStickerInfo.stopDecoding();
        // The old decoders stop before the lists are emptied, so no decoder is dropped while still
        // running.
        session.faceStickers.clear();

        for (DecodeInfo funStickerInfo : session.sceneStickers)
            funStickerInfo.stopDecoding();
        session.sceneStickers.clear();
        // Once released is set, the old session's getFaceFlags returns the all-false flags.
        session.released = true;

        if (template.isValid())
        {
            // The new session's constructor hands the old session's decoder indexes back to Venus
            // before it claims its own.
            session = new StickerSession(template, this);
        }
        else
        {
            Log.w("FunStickerHelper", "It's an invalid template. GUID=" + template.getGuid());
            // An invalid template switches sticker and mirror rendering off at once, without
            // waiting for applyStickers.
            filter.SetFeatureEnablement(CLMakeupLiveFilter.MakeupLiveFeatures.STICKER, false);
            filter.setMirrorEnabled(false);

            // if not valid we just reset to a zero-state
            this.session = new StickerSession(FunStickerTemplate.NULL, this);
        }
    }

    final void setStickerData(List<CLStickerLiveFilter.StickerData> data)
    {
        // Forwarded to whichever session is current at the moment of the call.
        session.applyStickerData(data);
    }

    /*=======================================================
        Getters
     =======================================================*/
    public final boolean isValid()
    {
        return session.template.isValid();
    }

    final FunStickerTemplate getTemplate()
    {
        return session.template;
    }

    /** @return non-null */
    public final boolean[] getFaceFlags()
    {
        // Returns either the shared all-false array or the distortion helper's live array; neither
        // is a copy.
        return session.getFaceFlags();
    }

    /*=======================================================
        Processes
     =======================================================*/
    public final void release()
    {
        // Decoding stops in both lists. The lists are cleared only if either one still holds
        // decoders, and only then are the indexes handed back.
        session.resetStickers();

        if (!session.faceStickers.isEmpty() || !session.sceneStickers.isEmpty())
        {
            //reset the old decoded data
            for (DecodeInfo funEventStickerInfo : session.faceStickers)
                funEventStickerInfo.stopDecoding();
            session.faceStickers.clear();

            for (DecodeInfo funStickerInfo : session.sceneStickers)
                funStickerInfo.stopDecoding();
            session.sceneStickers.clear();
            session.released = true;

            returnDecoderIndexes();
        }
    }

    // getAndSet(0) empties the mask, and every held index goes back once.
    private void returnDecoderIndexes()
    {
        // Each pass clears the lowest set bit: a mask of 0b1010 returns index 1, then index 3, and
        // then ends at 0.
        for (int mask = decoderIndexes.getAndSet(0); mask != 0; mask &= mask - 1)
            venus.returnDecoderIndex(Integer.numberOfTrailingZeros(mask));
    }

    /*========================================================
        Classes
     =======================================================*/

    static final class StickerSession
    {
        /**
         * Shared all-false result for an invalid or released session; its length is fixed at 3,
         * independent of maxFaceCount.
         */
        private static final boolean[] EMPTY_FLAGS = new boolean[3];

        private final FaceDistortionHelper distortion;
        private final FunStickerTemplate template;
        private final StickerHelper owner;
        /**
         * Decoders in template order; applyStickers and applyStickerData both rely on this order.
         */
        private final List<DecodeInfo> faceStickers = new ArrayList<>();
        private final List<DecodeInfo> sceneStickers = new ArrayList<>();
        /**
         * Set once the decoders have been stopped and cleared, and never set back to false.
         */
        private boolean released;

        private StickerSession(FunStickerTemplate template, StickerHelper owner)
        {
            this.template = template;
            this.owner = owner;
            // The distortion helper must exist before the decoders, because each DecodeParams
            // carries it.
            this.distortion = new FaceDistortionHelper(owner);

            setUpDecoders(owner);
        }

        private void setUpDecoders(StickerHelper owner)
        {
            // Indexes held by the previous session go back to Venus first, so afterwards the mask
            // describes only this session.
            owner.returnDecoderIndexes();

            int order = 0;
            for (FunStickerTemplate.FaceStickerGroup faceStickerGroup : this.template.getFaceStickerGroups())
            {
                int i = 0;
                for (FunStickerTemplate.Sticker funSticker : faceStickerGroup.getFaceStickers())
                {
                    // Each face sticker gets its position within its group and the group number as
                    // its order.
                    int decoderIndex = owner.venus.getDecoderIndex();

                    int prevCount = owner.decoderIndexes.get();
                    // The mask is read and written in two separate steps to record the claimed
                    // index.
                    owner.decoderIndexes.set(prevCount | (1 << decoderIndex));

                    DecodeInfo.DecodeParams params = new DecodeInfo.DecodeParams(owner,
                            this.distortion,
                            funSticker,
                            this.template.getFolderPath(),
                            decoderIndex,
                            i++,
                            order);
                    DecodeInfo.EventStickerDecodeInfo eventSticker = new DecodeInfo.EventStickerDecodeInfo(params);
                    faceStickers.add(eventSticker);
                }
                order++;
            }
            {
                int i = 0;
                for (FunStickerTemplate.Sticker funSticker : this.template.getSceneStickers())
                {
                    int decoderIndex = owner.venus.getDecoderIndex();


                    int prevCount = owner.decoderIndexes.get();

                    owner.decoderIndexes.set(prevCount | (1 << decoderIndex));
                    // Scene stickers get -1 where face stickers get their group number.
                    DecodeInfo.DecodeParams params = new DecodeInfo.DecodeParams(owner,
                            this.distortion,
                            funSticker,
                            this.template.getFolderPath(),
                            decoderIndex,
                            i++,
                            -1);

                    DecodeInfo.StickerDecodeInfo s = new DecodeInfo.StickerDecodeInfo(params);
                    sceneStickers.add(s);
                }
            }
        }

        private static void updateStickers(Iterable<DecodeInfo> stickers,
                                           boolean[] resetFlags,
                                           boolean[] decodeFlags,
                                           int eventId)
        {
            int index = 0;
            for (DecodeInfo faceEventSticker : stickers)
            {
                // Only stickers tagged with this event take part, and index counts matches only,
                // so the flag arrays are read by position among them. With event ids [0, 1, 0] and
                // eventId 0, the first sticker uses slot 0 and the third uses slot 1.
                if (faceEventSticker.eventId != eventId)
                    continue;

                if (resetFlags[index])
                    faceEventSticker.reset();
                faceEventSticker.decodeFrame(decodeFlags[index]);
                ++index;
            }
        }

        final void resetStickers()
        {
            for (DecodeInfo faceEventSticker : faceStickers)
                faceEventSticker.stopDecoding();
            for (DecodeInfo scenePlaySticker : sceneStickers)
                scenePlaySticker.stopDecoding();
        }

        final void applyStickerData(List<CLStickerLiveFilter.StickerData> stickerData)
        {
            int eventId = 0;
            // List entry n drives the face stickers of event n.
            for (CLStickerLiveFilter.StickerData data : stickerData)
            {
                updateStickers(faceStickers, data.reset_decoder, data.is_face_sticker_displayed, eventId);
                ++eventId;
            }

            // Scene stickers take their flags from the first entry only and are matched against
            // event -1; an empty list fails here.
            final CLStickerLiveFilter.StickerData data = stickerData.get(0);
            updateStickers(sceneStickers, data.reset_scene_decoder, data.is_scene_displayed, -1);
        }

        final boolean[] getFaceFlags()
        {
            if (!this.template.isValid() || released) return EMPTY_FLAGS;

            return distortion.getFlags();
        }
    }
}
