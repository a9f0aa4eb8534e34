package solneria.image.format

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class JPEGDecoderTest {
	@Test
	fun decodesEachKindOfScan() {
		val component = JPEGDecoder.FrameComponent(1, 1, 1, 1)
		// Codes 0, 10, 11 for 0 (EOB), 1, 0x11.
		component.huffmanTableDC = intArrayOf(1, 2, *IntArray(14), 0, 1, 0x11)
		component.huffmanTableAC = component.huffmanTableDC
		// Each scan starts with an empty bit buffer at the offset the previous scan returned, so
		// unused bits of its last byte are skipped.
		val data = byteArrayOf(0xBF.toByte(), -1, 0, 0xCF.toByte(), -1, 0)
		// Ss, Se, Ah, Al: DC first, DC refinement, AC first, AC refinement.
		listOf(0, 0, 0, 1, 0, 0, 1, 0, 1, 3, 0, 1, 1, 3, 1, 0).chunked(4).fold(0) { offset, (ss, se, ah, al) ->
			JPEGDecoder().decodeScan(data, offset, listOf(component), ss, se, ah, al)
		}
		assertArrayEquals(IntArray(64).also { it[0] = 3; it[8] = -3; it[16] = 1 }, component.blocks[0][0])
	}
}
