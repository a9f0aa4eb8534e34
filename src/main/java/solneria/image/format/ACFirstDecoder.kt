/*
 * Binds the parameters of an AC first-pass scan into a callable run once per component block;
 * offset, bit buffer and eobrun sit in shared AtomicReference holders, so each call resumes from
 * the state the previous call left.
 */
package solneria.image.format

import java.util.concurrent.atomic.AtomicReference

// Decodes the first AC scan over the given spectral range.
internal class ACFirstDecoder(
	private val eobrun: AtomicReference<Int?>,
	private val spectralStart: Int,
	private val spectralEnd: Int,
	private val decoder: JPEGDecoder,
	private val successive: Int,
	private val bitsCount: AtomicReference<Int?>,
	private val bitsData: AtomicReference<Int?>,
	private val data: ByteArray,
	private val offset: AtomicReference<Int?>,
) : (JPEGDecoder.FrameComponent, IntArray) -> Unit {
	override fun invoke(component: JPEGDecoder.FrameComponent, block: IntArray) {
		// Arguments are positional and several share a type (Int or AtomicReference), so a swapped
		// order would still compile; keep it matching decodeACFirst's parameter list.
		decodeACFirst(
			eobrun, spectralStart, spectralEnd, decoder, successive, bitsCount, bitsData, data, offset, component, block
		)
	}
}
