/*
 * Stand-in: org.jmrtd.jj2000.JJ2000Decoder under the name the code imports. The decoding is done by
 * the JJ2000 library (edu.ucar:jj2000); this class runs its decoding chain on a stream and turns
 * the result into ARGB pixels.
 */
package org.jmrtd.jj2000;

import java.io.IOException;
import java.io.InputStream;

import colorspace.ColorSpace;
import colorspace.ColorSpaceException;
import icc.ICCProfileException;
import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.Decoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.fileformat.reader.FileFormatReader;
import jj2000.j2k.image.BlkImgDataSrc;
import jj2000.j2k.image.Coord;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.io.RandomAccessIO;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.util.ParameterList;
import jj2000.j2k.wavelet.synthesis.InverseWT;

public final class JJ2000Decoder {

    private JJ2000Decoder() {
    }

    /**
     * Decodes a JPEG 2000 image (JP2 file or raw codestream) of one (grey) or three (RGB) components.
     */
    public static Bitmap decode(InputStream inputStream) throws IOException {
        ParameterList defaults = new ParameterList();
        for (String[] parameter : Decoder.getAllParameters()) {
            if (parameter[3] != null) {
                defaults.put(parameter[0], parameter[3]);
            }
        }
        ParameterList parameters = new ParameterList(defaults);
        RandomAccessIO in = new ISRandomAccessIO(inputStream);

        FileFormatReader fileFormat = new FileFormatReader(in);
        fileFormat.readFileFormat();
        if (fileFormat.JP2FFUsed) {
            in.seek(fileFormat.getFirstCodeStreamPos());
        }

        HeaderInfo headerInfo = new HeaderInfo();
        HeaderDecoder header = new HeaderDecoder(in, parameters, headerInfo);
        int componentCount = header.getNumComps();
        DecoderSpecs specs = header.getDecoderSpecs();
        int[] depths = new int[componentCount];
        for (int i = 0; i < componentCount; i++) {
            depths[i] = header.getOriginalBitDepth(i);
        }

        BitstreamReaderAgent reader = BitstreamReaderAgent.createInstance(in, header, parameters, specs, false, headerInfo);
        EntropyDecoder entropyDecoder = header.createEntropyDecoder(reader, parameters);
        ROIDeScaler roiDeScaler = header.createROIDeScaler(entropyDecoder, parameters, specs);
        Dequantizer dequantizer = header.createDequantizer(roiDeScaler, depths, specs);
        InverseWT inverseWT = InverseWT.createInstance(dequantizer, specs);
        inverseWT.setImgResLevel(reader.getImgRes());
        ImgDataConverter converter = new ImgDataConverter(inverseWT, 0);
        BlkImgDataSrc image = new InvCompTransf(converter, specs, depths, parameters);

        if (fileFormat.JP2FFUsed) {
            try {
                ColorSpace colorSpace = new ColorSpace(in, header, parameters);
                image = header.createChannelDefinitionMapper(image, colorSpace);
                image = header.createResampler(image, colorSpace);
                image = header.createPalettizedColorSpaceMapper(image, colorSpace);
                image = header.createColorSpaceMapper(image, colorSpace);
            } catch (ColorSpaceException | ICCProfileException e) {
                throw new IOException("Could not read the colour space", e);
            }
        }
        return toBitmap(image);
    }

    private static Bitmap toBitmap(BlkImgDataSrc image) {
        int width = image.getImgWidth();
        int height = image.getImgHeight();
        int componentCount = Math.min(image.getNumComps(), 3);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000;
        }
        Coord tiles = image.getNumTiles(null);
        for (int ty = 0; ty < tiles.y; ty++) {
            for (int tx = 0; tx < tiles.x; tx++) {
                image.setTile(tx, ty);
                for (int c = 0; c < componentCount; c++) {
                    int shift = 8 - image.getNomRangeBits(c);
                    int offset = 1 << (image.getNomRangeBits(c) - 1);
                    // The block is asked for relative to the tile; the tile's place in the image gives the pixels' place.
                    int ulx = image.getCompULX(c) - (int) Math.ceil(image.getImgULX() / (double) image.getCompSubsX(c));
                    int uly = image.getCompULY(c) - (int) Math.ceil(image.getImgULY() / (double) image.getCompSubsY(c));
                    DataBlkInt block = new DataBlkInt(0, 0, image.getTileCompWidth(image.getTileIdx(), c),
                            image.getTileCompHeight(image.getTileIdx(), c));
                    block = (DataBlkInt) image.getInternCompData(block, c);
                    int fractionBits = image.getFixedPoint(c);
                    for (int y = 0; y < block.h; y++) {
                        for (int x = 0; x < block.w; x++) {
                            int value = (block.data[block.offset + y * block.scanw + x] >> fractionBits) + offset;
                            value = shift >= 0 ? value << shift : value >> -shift;
                            value = Math.max(0, Math.min(255, value));
                            int px = ulx + x;
                            int py = uly + y;
                            if (px >= width || py >= height) {
                                continue;
                            }
                            int index = py * width + px;
                            if (componentCount == 1) {
                                pixels[index] = 0xFF000000 | (value << 16) | (value << 8) | value;
                            } else {
                                pixels[index] |= value << (8 * (2 - c));
                            }
                        }
                    }
                }
            }
        }
        return new Bitmap(pixels, width, height);
    }
}
