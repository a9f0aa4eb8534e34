/*
 * Wraps a successive-approximation AC refinement scan as a callable over one component and its
 * block. Besides the bit-reader holders and eobrun, it keeps successiveACState and
 * successiveACNextValue in AtomicReference holders that every call reads and updates.
 */
package solneria.image.format

import java.util.concurrent.atomic.AtomicReference

// Refines AC coefficients in a successive approximation scan.
internal class ACSuccessiveDecoder(
	private val spectralStart: Int,
	private val spectralEnd: Int,
	private val decoder: JPEGDecoder,
	private val successiveACState: AtomicReference<Int?>,
	private val eobrun: AtomicReference<Int?>,
	private val successiveACNextValue: AtomicReference<Int?>,
	private val successive: Int,
	private val bitsCount: AtomicReference<Int?>,
	private val bitsData: AtomicReference<Int?>,
	private val data: ByteArray,
	private val offset: AtomicReference<Int?>,
) : (JPEGDecoder.FrameComponent, IntArray) -> Unit {
	override fun invoke(component: JPEGDecoder.FrameComponent, block: IntArray) {
		// Passed in constructor order, which must match decodeACSuccessive; the holders are passed
		// as references, not copied, so any update made while decoding one block is seen by the
		// next.
		decodeACSuccessive(
			spectralStart,
			spectralEnd,
			decoder,
			successiveACState,
			eobrun,
			successiveACNextValue,
			successive,
			bitsCount,
			bitsData,
			data,
			offset,
			component,
			block
		)
	}
}
