/*
 * Decodes the entropy-coded data of one progressive JPEG scan into per-component coefficient
 * blocks. decodeScan chooses a per-block decoder from the spectral start and previous
 * approximation bit. It then walks the blocks in non-interleaved or MCU order and returns the byte
 * offset where reading stopped. Bits keeps its position, bit buffer and bit count in shared
 * references, so each block resumes reading where the last one stopped.
 */
package solneria.image.format

import java.util.concurrent.atomic.AtomicReference

private typealias Ref = AtomicReference<Int?>

// Decodes progressive JPEG scans (T.81 Annex G) into blocks.
class JPEGDecoder {
	// A component's coefficients and Huffman tables.
	class FrameComponent(val h: Int, val v: Int, val blocksPerLine: Int, val blocksPerColumn: Int) {
		/**
		 * Rows and columns are rounded up to multiples of v and h, so interleaved MCUs stay inside
		 * the grid: 3 block rows with v = 2 give 4.
		 */
		val blocks = Array((blocksPerColumn + v - 1) / v * v) { Array((blocksPerLine + h - 1) / h * h) { IntArray(64) } }
		lateinit var huffmanTableDC: IntArray
		lateinit var huffmanTableAC: IntArray
		internal var pred = 0
	}

	// The natural index of each zig-zag position.
	internal val dctZigZag = (0..63).sortedBy {
		val diagonal = it / 8 + it % 8
		diagonal * 8 + if (diagonal % 2 == 1) it / 8 else it % 8
	}.toIntArray()

	fun decodeScan(
		data: ByteArray,
		offset: Int,
		components: List<FrameComponent>,
		spectralStart: Int,
		spectralEnd: Int,
		successivePrev: Int,
		successive: Int,
	): Int {
		val position = Ref(offset)
		val decodeFn = when {
			// New references for each scan clear the bit reader and any end-of-band run or
			// refinement state.
			spectralStart == 0 && successivePrev == 0 -> DCFirstDecoder(successive, Ref(0), Ref(0), data, position)
			spectralStart == 0 -> DCSuccessiveDecoder(successive, Ref(0), Ref(0), data, position)
			successivePrev == 0 -> ACFirstDecoder(
				Ref(0), spectralStart, spectralEnd, this, successive, Ref(0), Ref(0), data, position
			)
			else -> ACSuccessiveDecoder(
				spectralStart, spectralEnd, this, Ref(0), Ref(0), Ref(0), successive, Ref(0), Ref(0), data, position
			)
		}
		val first = components[0]
		// A lone component is coded non-interleaved, covering only its real blocks and not the
		// padding.
		if (components.size == 1) for (row in 0 until first.blocksPerColumn) for (col in 0 until first.blocksPerLine) {
			decodeFn(first, first.blocks[row][col])
		} else for (mcuRow in 0 until first.blocks.size / first.v) for (mcuCol in 0 until first.blocks[0].size / first.h) {
			// Each MCU takes v*h blocks per component, row by row: with h = 2, i = 3 is one row
			// down and one column right.
			for (c in components) for (i in 0 until c.v * c.h) decodeFn(c, c.blocks[mcuRow * c.v + i / c.h][mcuCol * c.h + i % c.h])
		}
		return position.get()!!
	}
}

// Reads bits through the scan's shared references.
private class Bits(val count: Ref, val buffer: Ref, val data: ByteArray, val offset: Ref) {
	/**
	 * Reads n bits most significant first, loading a byte only when the last is used up; count
	 * drops before the shift, so a fresh byte yields bit 7 first.
	 */
	fun receive(n: Int) = (0 until n).fold(0) { value, _ ->
		if (count.get() == 0) {
			buffer.set(data[offset.get()!!].toInt())
			// A stuffed 0x00 follows each 0xFF (-1 here).
			offset.set(offset.get()!! + if (buffer.get() == -1) 2 else 1)
			count.set(8)
		}
		value shl 1 or (buffer.get()!! shr count.updateAndGet { it!! - 1 }!! and 1)
	}

	/**
	 * A leading 0 bit marks a negative value: with n = 2, bits 01 give 1 - 4 + 1 = -2; n = 0 gives
	 * 0.
	 */
	fun receiveAndExtend(n: Int) = receive(n).let { if (it shr n - 1 == 0) it - (1 shl n) + 1 else it }

	// Canonical codes (F.2.2.3).
	fun decodeHuffman(table: IntArray): Int {
		var code = 0
		var index = 16
		// The table holds 16 per-length code counts, then symbols from index 16; subtracting each
		// count keeps code relative to the next length, so with counts 1, 2 the bits 1 0 pick
		// table[17].
		for (length in 0 until 16) {
			code = code shl 1 or receive(1)
			if (code < table[length]) return table[index + code]
			index += table[length]
			code -= table[length]
		}
		error("invalid huffman sequence")
	}
}

internal fun decodeDCFirst(
	successive: Int,
	bitsCount: Ref,
	bitsData: Ref,
	data: ByteArray,
	offset: Ref,
	component: JPEGDecoder.FrameComponent,
	block: IntArray,
) {
	// The decoded value is a difference added to the running prediction.
	with(Bits(bitsCount, bitsData, data, offset)) { component.pred += receiveAndExtend(decodeHuffman(component.huffmanTableDC)) }
	block[0] = component.pred shl successive
}

internal fun decodeDCSuccessive(
	successive: Int,
	bitsCount: Ref,
	bitsData: Ref,
	data: ByteArray,
	offset: Ref,
	component: JPEGDecoder.FrameComponent,
	block: IntArray,
) {
	block[0] = block[0] or (Bits(bitsCount, bitsData, data, offset).receive(1) shl successive)
}

internal fun decodeACFirst(
	eobrun: Ref,
	spectralStart: Int,
	spectralEnd: Int,
	decoder: JPEGDecoder,
	successive: Int,
	bitsCount: Ref,
	bitsData: Ref,
	data: ByteArray,
	offset: Ref,
	component: JPEGDecoder.FrameComponent,
	block: IntArray,
) {
	// A block inside an end-of-band run gets no coefficients and only shortens the run.
	if (eobrun.get()!! > 0) return eobrun.set(eobrun.get()!! - 1)
	val bits = Bits(bitsCount, bitsData, data, offset)
	var k = spectralStart
	while (k <= spectralEnd) {
		val rs = bits.decodeHuffman(component.huffmanTableAC)
		val r = rs shr 4
		// Size 0 with run below 15 starts a run of 2^r plus r extra bits blocks, minus this one.
		if (rs and 15 == 0 && r < 15) return eobrun.set((1 shl r) + bits.receive(r) - 1)
		k += r
		// For ZRL (0xF0) the size is 0, so 0 is written and sixteen positions pass.
		block[decoder.dctZigZag[k++]] = bits.receiveAndExtend(rs and 15) shl successive
	}
}

// States: 0 reads a symbol, 1 skips r zeros then places the pending value (0 for ZRL), 2 is in an EOB run.
internal fun decodeACSuccessive(
	spectralStart: Int,
	spectralEnd: Int,
	decoder: JPEGDecoder,
	successiveACState: Ref,
	eobrun: Ref,
	successiveACNextValue: Ref,
	successive: Int,
	bitsCount: Ref,
	bitsData: Ref,
	data: ByteArray,
	offset: Ref,
	component: JPEGDecoder.FrameComponent,
	block: IntArray,
) {
	val bits = Bits(bitsCount, bitsData, data, offset)
	var r = 0
	var k = spectralStart
	while (k <= spectralEnd) {
		val z = decoder.dctZigZag[k]
		// Reading a symbol does not advance k, so state 1 or 2 then handles the same position.
		if (successiveACState.get() == 0) {
			val rs = bits.decodeHuffman(component.huffmanTableAC)
			r = rs shr 4
			val eob = rs and 15 == 0 && r < 15
			// The run is not reduced here; the decrement after the loop counts this block.
			if (eob) eobrun.set((1 shl r) + bits.receive(r)) else successiveACNextValue.set(bits.receiveAndExtend(rs and 15))
			successiveACState.set(if (eob) 2 else 1)
			continue
		}
		// Nonzero coefficients take a correction bit in every state, moved away from zero, and
		// don't count toward r.
		if (block[z] != 0) block[z] += (if (block[z] > 0) 1 else -1) * bits.receive(1) shl successive
		else if (successiveACState.get() == 1 && r-- == 0) {
			block[z] = successiveACNextValue.get()!! shl successive
			successiveACState.set(0)
		}
		k++
	}
	// Symbol reading resumes after the run's last block.
	if (successiveACState.get() == 2 && eobrun.updateAndGet { it!! - 1 } == 0) successiveACState.set(0)
}
