/*
 * Adapts a DC first-pass scan to the same per-block function type the AC decoders implement; it
 * holds no spectral range, decoder or eobrun.
 */
package solneria.image.format

import java.util.concurrent.atomic.AtomicReference

// Decodes the first DC scan of a progressive block.
internal class DCFirstDecoder(
	private val successive: Int,
	private val bitsCount: AtomicReference<Int?>,
	private val bitsData: AtomicReference<Int?>,
	private val data: ByteArray,
	private val offset: AtomicReference<Int?>,
) : (JPEGDecoder.FrameComponent, IntArray) -> Unit {
	override fun invoke(component: JPEGDecoder.FrameComponent, block: IntArray) {
		// The shared offset and bit holders carry reader progress into the next block.
		decodeDCFirst(successive, bitsCount, bitsData, data, offset, component, block)
	}
}
