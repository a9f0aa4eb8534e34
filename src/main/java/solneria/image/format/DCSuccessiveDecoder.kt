/*
 * Adapts a DC refinement scan to the per-block function type, taking the same five constructor
 * values as the DC first-pass decoder but forwarding them to decodeDCSuccessive.
 */
package solneria.image.format

import java.util.concurrent.atomic.AtomicReference

// Refines DC coefficients in a successive approximation scan.
internal class DCSuccessiveDecoder(
	private val successive: Int,
	private val bitsCount: AtomicReference<Int?>,
	private val bitsData: AtomicReference<Int?>,
	private val data: ByteArray,
	private val offset: AtomicReference<Int?>,
) : (JPEGDecoder.FrameComponent, IntArray) -> Unit {
	override fun invoke(component: JPEGDecoder.FrameComponent, block: IntArray) {
		decodeDCSuccessive(successive, bitsCount, bitsData, data, offset, component, block)
	}
}
