package BrisaRio;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so the static methods only work after the constructor has set the MIDlet
 * and canvas.
 */
public class Game extends MIDlet
{
  static private Game            s_lpMIDlet;
  static private MainCanvas      s_lpMainCanvas;
  static public boolean          b_Paused=false;  //Flag de jogo pausado
  static public boolean          soundEnabled=true;  //Flag de som ligado
  /**
   * -1 means no sound is being tracked; stopSound resets it to -1 after stopping one.
   */
  static private int             s_nCurrSnd = -1;
  static         Sound[]         s_lpSounds=new Sound[4];

//*****************Sound Manager Routines*******************************************
  private void initSounds() //Inicializador de som
  {
    s_lpSounds[0] = new Sound(440, 1000);
    s_lpSounds[1] = new Sound(587, 1000);
    // If the resource cannot be read, the embedded tone data is used instead.
    s_lpSounds[2] = loadSound("/music1.wav", 16346, music1Data); //Arquivo WAV        
    s_lpSounds[3] = loadSound("/music2.wav", 16346, music2Data); //Arquivo WAV
  }
  
  /**
   * Reads at most maxLength bytes into a fixed buffer and picks WAV or tone format from the file
   * extension. Any exception falls back to the tone array, including a missing resource, where the
   * null stream fails on read.
   */
  private Sound loadSound(String filename, int maxLength, byte[] music)
  {
      try
      {
          InputStream lp_InStream=this.getClass().getResourceAsStream(filename);
          byte lp_ByteBuffer[] = new byte[maxLength];
          readAll(lp_InStream, lp_ByteBuffer);  //Lê o conteúdo do arquivo
          lp_InStream.close(); //Fecha a leitura do arquivo
          return(new Sound(lp_ByteBuffer, (filename.endsWith(".wav"))? Sound.FORMAT_WAV:Sound.FORMAT_TONE)); //Tenta iniciar o som
      }
      catch (Exception e_Err)
      {
          return(new Sound(music,Sound.FORMAT_TONE)); //Se falhar, usa os dados de tom embutidos
      }
  }  

  /**
   * Reads until the buffer is full or the stream ends, since one read may return less; returns the
   * number of bytes read.
   */
  static int readAll(InputStream lp_InStream, byte[] lp_Buffer) throws IOException
  {
      int lp_Read = 0, lp_Count;
      while (lp_Read < lp_Buffer.length
          && (lp_Count = lp_InStream.read(lp_Buffer, lp_Read, lp_Buffer.length - lp_Read)) > 0)
        lp_Read += lp_Count;
      return lp_Read;
  }
  
  
  public Game() //Inicializador Padrão
  {
    // Set this first, because pauseGame and exitGame reach the MIDlet through this field.
    s_lpMIDlet = this; //Instancia esta classe como a classe global principal
    initSounds(); //Inicia o som
    s_lpMainCanvas=new MainCanvas(Display.getDisplay(this)); //Inicia a Main como a Canvas Principal
  }

  public void destroyApp(boolean unconditional) //Para o som e encerra o jogo
  {
    Game.stopSound();
    if (s_lpMainCanvas!=null) s_lpMainCanvas.stopGame(); //Para o jogo de vez (se a canvas não for nula)
  }



  public static void main(String[] args) //Entrega o MIDlet ao MicroEmulator, que abre a janela do telefone
  {
    org.microemu.app.Main.main(new String[] {"--appclassloader", "system", Game.class.getName()});
  }
  public void pauseApp() //Ele pausa o aplicativo
  {
      pauseGame(); //Pausa o jogo
  }  
  /**
   * Relies on the constructor having set both the canvas and the MIDlet.
   */
  public static void pauseGame() {b_Paused=true; s_lpMainCanvas.endGame(true); s_lpMIDlet.notifyPaused(); } //Marca o jogo como pausado e avisa o sistema
  public static void playSound(int lp_Id, boolean waitForFinish) //Toca o som; se waitForFinish for VERDADEIRO e o som for um dos tons, espera ele terminar, senão ele toca e continua o programa
  {
      // Any earlier sound is stopped first, so only one sound is tracked at a time.
      Game.stopSound();     //Para o Som 
      if ((soundEnabled)&&(lp_Id>=0)&&(lp_Id<s_lpSounds.length)&&(s_lpSounds[lp_Id]!=null)) //Testa se o som pode rodar, se está dentro do limite e se não é nulo
      {
          s_nCurrSnd = lp_Id; //Indica o som atual
          s_lpSounds[lp_Id].play(1); //Toca uma vez
          // Only ids 0 and 1, the two 1000 ms tones, can block; the loop spins until the state
          // leaves SOUND_PLAYING.
          if ((waitForFinish)&&(lp_Id<2))
              while (s_lpSounds[lp_Id].getState()==Sound.SOUND_PLAYING);
    }
  }
  public static void exitGame() //Sai do jogo
  {
      // Stops sound and game before telling the system the MIDlet is gone.
      s_lpMIDlet.destroyApp(false);
      s_lpMIDlet.notifyDestroyed();
  }  
  public void startApp() //Inicia o aplicativo
  {
      b_Paused = false;
      s_lpMainCanvas.refresh();
  }
  public static void stopSound() //Para o som
  {
      // The bounds and null check make a call with nothing playing do nothing.
      if ((s_nCurrSnd>=0)&&(s_nCurrSnd<s_lpSounds.length)&&(s_lpSounds[s_nCurrSnd]!=null)) { s_lpSounds[s_nCurrSnd].stop(); s_nCurrSnd=-1; }
  }



  private final static byte music1Data[] = {0x02,0x4A,0x3A,0x51,(byte)0xCD,(byte)0xBD,(byte)0xB9,(byte)0x9C,
                                            0x04,0x00,(byte)0x8B,0x1E,0x72,(byte)0x89,0x22,(byte)0xC4,
                                            0x11,(byte)0x81,0x08,0x24,(byte)0xA3,0x10,0x46,0x04,
                                            0x20,(byte)0x93,0x70,0x21,0x03,0x6C,0x41,0x18,
                                            0x10,(byte)0x82,0x4C,0x21,0x04,0x60,0x42,0x04,
                                            0x60,0x42,0x04,0x18,0x5A,0x05,(byte)0xE0,0x61,
                                            (byte)0x85,(byte)0xE0,0x5A,0x05,0x20,0x45,(byte)0xA9,0x23,
                                            0x04,0x11,(byte)0x82,0x4A,0x31,0x04,0x60,0x42,
                                            0x09,0x37,0x02,0x10,0x36,(byte)0xC4,0x11,(byte)0x81,
                                            0x08,0x24,(byte)0xA3,0x0B,0x31,0x06,(byte)0xE0,0x42,
                                            0x06,(byte)0xE0,0x42,0x09,0x2C,(byte)0xC2,(byte)0xF0,0x2D,
                                            0x02,(byte)0x8C,0x2D,0x02,(byte)0x90,0x41,(byte)0xB6,0x24,
                                            (byte)0x8C,0x00,0x00};
  
  private final static byte music2Data[] = {0x02,0x4A,0x3A,0x51,(byte)0xCD,(byte)0xBD,(byte)0xB9,(byte)0x9C,
                                            0x04,0x00,0x67,0x18,0x45,(byte)0x86,0x18,(byte)0x92,
                                            0x6C,0x22,(byte)0xC2,0x74,0x2A,(byte)0x82,0x6C,0x22,
                                            (byte)0xC4,0x16,0x62,0x48,(byte)0xB0,(byte)0xC3,0x0B,0x30,
                                            (byte)0xC5,0x0D,0x20,(byte)0x82,0x10,0x45,(byte)0x86,0x18,
                                            (byte)0x92,0x6C,0x22,(byte)0xC2,0x74,0x2A,(byte)0x82,0x6C,
                                            0x22,(byte)0xC4,0x1B,0x62,0x49,(byte)0xB0,(byte)0xB3,0x08,
                                            0x31,0x05,(byte)0x98,0x69,(byte)0x89,0x22,(byte)0xC2,0x0C,
                                            0x41,0x16,0x15,0x61,(byte)0x86,0x24,(byte)0xC3,0x14,
                                            0x45,0x08,0x22,(byte)0xC0,0x00};
}
