/*
 * Checks under Robolectric that the bundled assets back every pose pack named in SCENE_PACKS,
 * every scene and posture pick in Catalog, and the bone list of PoseLibrary. The first test loads
 * the index, then retrieves each distinct pack's entries strictly within that pack, and loads the
 * first entry's pose and example. The second test loads Catalog and PoseLibrary together, then
 * opens every image asset the picks point to.
 */
package com.galnebex.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The shipped assets feed every pack, scene and posture the loaders are asked for. */
@RunWith(RobolectricTestRunner::class)
class PoseAssetsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyScenePackHasPosesWithKeypointsAndExamples() {
        PoseLibrary.loadIndex(ctx)
        // flatten().toSet() visits a pack shared by several scenes only once.
        for (pack in SCENE_PACKS.values.flatten().toSet()) {
            val (hits, _) = PoseLibrary.retrieveIndex(mapOf("pack" to pack, "strictPack" to "1"))
            assertTrue(pack, hits.isNotEmpty() && hits.all { it.pack == pack })
            val pose = PoseLibrary.loadPackPose(ctx, hits[0])
            assertEquals(pack, hits[0].name, pose?.name)
            // At least seven joints of JOINT_ORDER must carry a keypoint; refPointsValid counts
            // the non-null ones.
            assertTrue(pack, refPointsValid(pose!!) >= 7)
            assertNotNull(pack, PoseLibrary.examplePath(ctx, pack, hits[0].id))
        }
        assertTrue(PoseLibrary.hasFullExamples(ctx))
        // an index line past its pack file's end gives no pose
        val e = PoseLibrary.entries()[0]
        assertNull(PoseLibrary.loadPackPose(ctx, e.copy(idx = 99)))
    }

    @Test
    fun catalogAndLibraryCoverEveryPostureInEveryScene() {
        Catalog.load(ctx); PoseLibrary.load(ctx)
        for (scene in SCENE_PACKS.keys) for (posture in Posture.values()) {
            val picked = Catalog.pick(scene, posture, Backdrop.UNKNOWN)
            assertTrue("$scene $posture", picked.isNotEmpty())
            // Opening and closing each asset path throws, and so fails the test, when the file is
            // absent.
            picked.mapNotNull { Catalog.imageFor(it.titleKey) }.forEach { ctx.assets.open(it).close() }
        }
        assertEquals(4, PoseLibrary.all().size)
        assertTrue(PoseLibrary.bones().all { (a, b) -> a in JOINT_ORDER && b in JOINT_ORDER })
    }

    private fun refPointsValid(p: RefPose) = JOINT_ORDER.count { p.kp[it] != null }
}
