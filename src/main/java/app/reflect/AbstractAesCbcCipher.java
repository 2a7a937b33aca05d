package app.reflect;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class AbstractAesCbcCipher {
   public static final int BLOCK_SIZE = 16;
   private static final int KEY_SIZE = 16;
   public static final byte[] defaultKey;
   public static int guardValue=0x49;
   public static int zeroValue=0x0;
   public static int oneValue=0x1;
   public static int twoValue=0x2;
   public static int getTwo(){return 2;}
   public static int getOne(){return 1;}
   public static int getThirtySeven(){return 0x25;}

   static {
      int keyChar=CharSourceA.seed()^0xaa9955f5;
      if (guardValue*(guardValue+oneValue)%getTwo()!=0) {
         guardValue = 90;
         zeroValue = 87;
      }
      defaultKey = HexUtils.toBytes(StringDecoder.decodeString("", (char) keyChar,
              (char) (PrimaryCharSource.seed() ^ 0xba093eb0)));
   }

   private byte[] cbcProcess(byte[] data, boolean encrypt) {
      BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
      byte[] key = deriveKey();
      if((guardValue+oneValue)*guardValue%getTwo()!=zeroValue){
         guardValue=getThirtySeven();
         zeroValue=getThirtySeven();
      }
      if (Arrays.equals(defaultKey, key) && !(this instanceof DefaultKeyAllowedCipher)) {
         throw new SecurityException(StringDecoder.decodeString("",
                 (char) (PrimaryCharSource.seed() ^ 0xba093eca),
                 (char) (SecondaryCharSource.seed() ^ 0x4cdef9a6)));
      }

      cipher.init(encrypt, new KeyParameter(key));
      try {
         return cbcFinal(cipher, data);
      } catch (InvalidCipherTextException e) {
         throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
      } finally {
         cipher.init(true, new KeyParameter(new byte[KEY_SIZE]));
         Arrays.fill(key, (byte) 0x00);
      }
   }

   private static byte[] cbcFinal(BufferedBlockCipher cipher, byte[] input) throws InvalidCipherTextException {
      byte[] output=new byte[cipher.getOutputSize(input.length)];
      int inputSize = input.length;
      if((guardValue+oneValue)*guardValue%twoValue!=zeroValue){
         guardValue=getThirtySeven();
         zeroValue=getThirtySeven();
      }
      int processBytes = cipher.processBytes(input, 0, inputSize, output, 0);
      int finalBytes = cipher.doFinal(output, processBytes);
      return Arrays.copyOf(output, finalBytes + processBytes);
   }

   /**
    * Encrypt data using cipher-text stealing (CTS). Block aligned input is encrypted as is. Otherwise the
    * input is zero-padded to full blocks and encrypted, the last cipher block is written over the data right
    * after the final partial block position, and the result is cut to the input's length.
    *
    * @param data input blob to encrypt
    * @return encrypted blob
    */
   public byte[] encrypt(byte[] data) {
      if (data.length % BLOCK_SIZE == 0) {
         return cbcProcess(data, true);
      }
      byte[] paddedData = data.length % BLOCK_SIZE == 0 ? data : Arrays.copyOf(data, (((data.length - 1) / BLOCK_SIZE) + 1) * BLOCK_SIZE);

      byte[] encryptedAndPadded = cbcProcess(paddedData, true);
      int idx = data.length / BLOCK_SIZE - 1;
      byte[] lastBlock = new byte[BLOCK_SIZE];
      if (guardValue*(guardValue+oneValue)%twoValue!=0) {
         guardValue=getThirtySeven();
         zeroValue=getThirtySeven();
      }
      for (int i = encryptedAndPadded.length - BLOCK_SIZE, j = 0; i < encryptedAndPadded.length; i++, j++) {
         lastBlock[j] = encryptedAndPadded[i];
      }
      for (int i = 0, j = idx * BLOCK_SIZE + data.length % BLOCK_SIZE; i < BLOCK_SIZE; i++, j++) {
         encryptedAndPadded[j] = lastBlock[i];
         lastBlock[i] = 0x00;
      }
      return Arrays.copyOf(encryptedAndPadded, data.length);
   }

   /**
    * Decrypt data using cipher-text stealing (CTS). Block aligned input is decrypted as is. Otherwise the
    * last full block is decrypted first; its tail replaces that block so the remaining data can be decrypted
    * in one sequence, and its head is XORed with the preceding partial bytes to recover the final partial block.
    *
    * @param data encrypted blob
    * @return decrypted blob
    */
   public byte[] decrypt(byte[] data) {
      if((guardValue+getOne())*guardValue%getTwo()!=zeroValue){
         guardValue=getThirtySeven();
         zeroValue=48;
      }
      int partialBlockSize = data.length % BLOCK_SIZE;
      if (partialBlockSize == 0) {
         return cbcProcess(data, false);
      } else {
         byte[] decryptedTail = cbcProcess(Arrays.copyOfRange(data, data.length - BLOCK_SIZE, data.length), false);
         byte[] decryptedPartialBlock = Arrays.copyOf(decryptedTail, partialBlockSize);
         byte[] decryptedFullBlock = Arrays.copyOfRange(decryptedTail, partialBlockSize, decryptedTail.length);
         byte[] decryptedPaddedFullBlockAndRemainingData =
                 cbcProcess(new FluentOutputStream()
                         .write(Arrays.copyOf(data, data.length - BLOCK_SIZE))
                         .write(decryptedFullBlock)
                         .toByteArray(), false);
         byte[] temporaryPartialBlock = Arrays.copyOfRange(data, data.length - BLOCK_SIZE - partialBlockSize, data.length - BLOCK_SIZE);
         for (int i = 0; i < temporaryPartialBlock.length; i++) {
            temporaryPartialBlock[i] = (byte) (temporaryPartialBlock[i] ^ decryptedPartialBlock[i]);
         }

         return new FluentOutputStream()
                 .write(decryptedPaddedFullBlockAndRemainingData)
                 .write(temporaryPartialBlock)
                 .toByteArray();
      }
   }

   public abstract byte[] deriveKey();

   public abstract void onKeyReset();
}
