/*
 * Plays a recorded sound poem while listening to the line input, and animates images whose
 * position, depth, scale, tint and lighting follow the input's levels, spectrum and beats. setup
 * turns each image into a Textes object and opens the audio. draw shows a title screen until the
 * first mouse release starts playback. After that, each frame analyses the input, moves and draws
 * the images revealed so far, and exits once playback ends. draw and the BeatListener audio
 * callback share one BeatDetect and lock on it.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class DADA extends PApplet {

/**
 * 'Gadji beri bimba'
 * Poème sonore de Bartolomé Ferrando.
 * Médias utilisés : mouvement des images, changement de taille selon l'amplitude du son et de couleur selon l'hauteur du son.
 */

//objets audio
Minim minim;
AudioPlayer player;
AudioInput in;
FFT fft;
FFT fftLin;
FFT fftLog;
BeatDetect beat;
BeatDetect beatF;
BeatListener bl;
BeatListener bl2;

//variables d'analyse du son
int sampleRate = 44100;
float volGauche=0, volDroit=0;
/**
 * One FFT amplitude per whole hertz, from 0 up to the 22050 Hz Nyquist limit, refilled by findNote
 * every frame.
 */
float[] max = new float[sampleRate/2];
float maximum, frequency;
float avg=255, valeur=0;
float minFreq=0, maxFreq=15;
boolean tempo=false, range=false;
String note;


//variables pour trouver les notes généré par le son
int n, c;
float hertz, midi; 
int noteNumber;

//variables pour la detection de kick, hat, snare
float kickSize, snareSize, hatSize;
boolean hat, kick, snare; 

//variables pour l'affichage
PImage[] tableauIm;
PImage img;
PImage fond;
/**
 * How many objects from listeObj draw shows; it grows by one every 120 frames.
 */
int nbreO=0;
float inc=0.05f;
/**
 * Fifteen degrees in radians; draw adds up to 270 to it, and Textes.affiche reads the sum as
 * degrees.
 */
float angle=15*PI/180;

//variables pour l'objet
Textes txt;
ArrayList<Textes> listeObj= new ArrayList<Textes>();
int nbre=0;

boolean premiere = true;
PFont police;

public void setup() {

  //ouvrir les images et les assembler dans le tableau
  tableauIm=new PImage[35];
  tableauIm[0]=loadImage("dadAGA.png"); 
  tableauIm[1]=loadImage("eternal.png"); 
  tableauIm[2]=loadImage("hugoball.png"); 
  tableauIm[3]=loadImage("world03.png"); 
  tableauIm[4]=loadImage("parapluie.png"); 
  tableauIm[5]=loadImage("hode-bis.png"); 
  tableauIm[6]=loadImage("mainbas.png"); 
  tableauIm[7]=loadImage("note.png"); 
  tableauIm[8]=loadImage("note2.png"); 
  tableauIm[9]=loadImage("fleche.png"); 
  tableauIm[10]=loadImage("kurt02.png"); 
  tableauIm[11]=loadImage("typo.png"); 
  tableauIm[12]=loadImage("zurich.png"); 
  tableauIm[13]=loadImage("portevoix.png"); 
  tableauIm[14]=loadImage("pgg.png"); 
  tableauIm[15]=loadImage("mu.png"); 
  tableauIm[16]=loadImage("tozau.png"); 
  tableauIm[17]=loadImage("fms.png"); 
  tableauIm[18]=loadImage("cinema.png"); 
  tableauIm[19]=loadImage("melon2.png"); 
  tableauIm[20]=loadImage("avion.png"); 
  tableauIm[21]=loadImage("voltaire.png"); 
  tableauIm[22]=loadImage("mannequin.png"); 
  tableauIm[23]=loadImage("trompette.png"); 
  tableauIm[24]=loadImage("roue.png"); 
  tableauIm[25]=loadImage("gaga.png"); 
  tableauIm[26]=loadImage("corset.png"); 
  tableauIm[27]=loadImage("chaussure.png"); 
  tableauIm[28]=loadImage("bottines.png"); 
  tableauIm[29]=loadImage("blung.png"); 
  tableauIm[30]=loadImage("blong2.png");
  tableauIm[31]=loadImage("date.png");
  tableauIm[32]=loadImage("moustache.png");
  tableauIm[33]=loadImage("merz02.png");
  tableauIm[34]=loadImage("photographe.png");

  //inscrire les valeurs pour l'objet
  for (int i =0; i<tableauIm.length; i++) {
    // Each object starts at the window centre with its own random speed, depth, angle and scale,
    // giving one object per image.
    float x=width/2;
    float y=height/2;
    float z=random(- 100, 1);
    float vitesseX=random(-2, 0.2f);
    float vitesseY=random(-1, 0.1f);
    float acc=random(-0.01f, 0.01f);
    PImage imag=tableauIm[i];
    float ang=random(-PI, PI);
    float pourcent=random(0.2f, 1);
    txt=new Textes (x, y, z, imag, vitesseX, vitesseY, acc, ang, pourcent);
    listeObj.add(txt);
  }

  //appeler le son et ses composants
  minim = new Minim(this);
  in = minim.getLineIn(Minim.STEREO, 2048, sampleRate);
  player=minim.loadFile("ferrando.wav", 2048);
  fft = new FFT( in.mix.size(), sampleRate);
  fftLog=new FFT(in.bufferSize(), in.sampleRate() );
  // Logarithmic averages starting with a 22 Hz octave, three bands per octave.
  fftLog.logAverages(22, 3);
  // Giving a sample rate selects frequency-energy mode, which isKick, isSnare, isHat, isOnset and
  // isRange need; sensitivity 100 waits 100 ms between reported beats.
  beatF = new BeatDetect(in.bufferSize(), sampleRate);
  beatF.setSensitivity(100);
  kickSize=hatSize=snareSize=64; 
  // The listener registers itself on the input, so detection also runs from the audio thread on
  // every buffer.
  bl=new BeatListener(beatF, in); 
  fond=loadImage("fond.jpg");
  police=loadFont("Serif-48.vlw");
}

public void draw() {
  if (premiere) {
    background(fond);
    textSize(48);
    translate(width/2, height/2);
    fill(0, 0, 8);
    smooth();
    textFont(police);
    text("'GADGI BERI BIMBA'", -220, -40);
    textSize(24);
    text("Poème sonore de Bartolomé Ferrando", -290, 90);
    text("publié dans DOCK(S)ON - 1999", -290, 130);
    text("d'après Hugo Ball - 1916, Zurich", -290, 170);
  }
  if (!premiere) {



    hint(ENABLE_DEPTH_SORT);
    findNote();
    // Le détecteur sert aussi au thread audio : un seul à la fois.
    synchronized (beatF) {
      beatF.detect(in.mix);



      //connaître l'amplitude gauche et l'amplitude droite
      volGauche=in.left.level();
      volDroit=in.right.level();


      //chercher les valeurs avec FFTLog
      fftLog.forward(in.mix);
      // Each pass overwrites avg, so after the loop it holds the highest band's average times 100.
      for (int i=0; i<fftLog.avgSize(); i++) {
        avg=fftLog.getAvg(i)*100;
      }

      //tester s'il y a un onset dans les bandes de fréquence et si oui alors...
      for (int i=0; i<24; i++) {
        if (beatF.isOnset(i)) {
          tempo=true;
        } 
        else {
          tempo=false;
        }
      }

      //tester la tempo dans une certaine range et si oui alors...
      int lowBand=15;
      int highBand=25;
      int numberOfOnsetsThreshold=1;

      if (beatF.isRange(lowBand, highBand, numberOfOnsetsThreshold)) {
        range=true;
      } 
      else {
        range=false;
      }

      //detecter et afficher selon le son entendu
      if (beatF.isSnare()) {
        spotLight(255, 0, 0, -70, 300, 100, 0, 0, -1, PI/2, 30);
        snare=true; 
        hat=false; 
        kick=false;
      } 
      if (beatF.isKick()) {
        spotLight(255, 200, 255, 900, 500, 500, 0, 0, -1, PI/2, 100);
        snare=false; 
        hat=false; 
        kick=true;
      } 
      if (beatF.isHat()) {
        hat=true; 
        snare=false; 
        kick=false;
        spotLight(0, 255, 255, 400, 600, 200, 0, 0, -1, PI/2, 50);
      } 
      else {
        hat=false;
      }
    }



    //redessiner l'image de fond
    background(fond);



    //prendre les objets au hasard
    int n = (int) (random(listeObj.size()));
    for (int i=0; i<nbreO; i++) {
      Textes o=listeObj.get(i);

      //changer de proportion
      if (frameCount %(60*4)==0) {
        float p=random(0.2f, 1.1f);
        o.pourcenta=p;
      }

      o.deplace(volGauche*5, volDroit*4);
      o.limite();
      if (i==n) {
        o.angle=angle+random(270);
      }
      o.affiche((volGauche+volDroit)*100);
    }
    inc+=1;


    //ajouter un objet à afficher
    if (frameCount%120==0 && nbreO<listeObj.size()) {
      nbreO=nbreO + 1;
    }



    //arreter si le son n'est plus joué
    if ( player.isPlaying()==false ) {
      delay(500);
      exit();
    }
  }
}

/**
 * Finds the loudest whole-hertz frequency in the mixed input and turns it into a MIDI note. Every
 * integer frequency is sampled with getFreq, and the last one holding the peak is kept. For 880
 * Hz, midi = 69 + 12*log2(2) = 81.
 */
public void findNote() {
  fft.forward(in.mix);
  for (int f = 0; f < sampleRate/2; f++)
  {
    max [f]= fft.getFreq (PApplet.parseFloat(f) );
  }
  maximum = max(max);
  for (int i = 0; i<max.length; i++)
  {
    if (max[i]== maximum)
    {
      frequency= i;
    }
  }

  midi = 69 + 12*log (frequency/440)/log(2);
  n=PApplet.parseInt(midi);
}



/**
 * Only the first release acts: it leaves the title screen and starts the sound file.
 */
public void mouseReleased() {
  if (premiere) {
    premiere = false;
    player.play();
  }
}
@Override
public void stop() {
  in.close();
  player.close();
  minim.stop();
  super.stop();
}

/**
 * The lock on the shared BeatDetect keeps these audio-thread calls from overlapping the one in
 * draw.
 */
class BeatListener implements AudioListener {
  private BeatDetect beat;
  AudioInput in;

  BeatListener(BeatDetect beat, AudioInput in) {
    this.in=in;
    this.beat = beat;
    this.in.addListener(this);
  }

  /**
   * Both callbacks analyse the input's mixed buffer, not the samples passed in.
   */
  public void samples(float[] samps) {
    synchronized (beat) {
      beat.detect(in.mix);
    }
  }

  public void samples(float[] sampsL, float[] sampsR) {
    synchronized (beat) {
      beat.detect(in.mix);
    }
  }
}

class Textes {
  float posX, posY, posZ, speedX, speedY, accel, angle, pourcenta;
  PImage img;

  Textes(float px, float py, float pz, PImage im, float spX, float spY, float acc, float ang, float percent) {
    posX=px;
    posY=py;
    posZ=pz;
    img=im;
    speedX=spX;
    speedY=spY;
    accel=acc;
    angle=ang;
    pourcenta=percent;
  }

  public void deplace (float volg, float vold) {
    println("POSX=========="+posX);
    // Speed plus ten times the level, then clamped inside the window; draw multiplies the left
    // level by 5, so a level of 0.2 adds 10 pixels.
    posX=posX+speedX+(volg*10);
    println("POSX1=========="+posX);
    posX=constrain(posX, 0, width-img.width*1.5f);
    println("POSX2=========="+posX);
    posY=posY+speedY+(vold*10);
    posY=constrain(posY, 0, height-img.height*2);
  }

  public void limite() {
    // Reverses horizontally within 1.5 image widths of the left edge or at deplace's right clamp.
    if (posX<=img.width*1.5f || posX>=(width-img.width*1.5f)) {
      speedX=-1*speedX;
      println("c'est le cas     ");
    }
    if (posY<=0 || posY-img.height>=height) {
      speedY=-1*speedY;
    }
  }

  public void affiche(float z) {
    pushMatrix();
    // Loudness pulls the image forward: a combined level of 0.5 adds 50 to depth.
    translate(posX, posY, posZ+z);
    // map does not clamp: 50 Hz gives green 255, 600 Hz gives 50, and 325 Hz gives about 152,
    // moving the tint from yellow toward red as pitch rises.
    float valVert = map(frequency, 50, 600, 255, 50) ;
    tint(255, valVert, 0);
    // A base scale of 0.5 with a right level of 0.2 draws the image at 70 percent.
    float pourcen=pourcenta+volDroit;
    rotate(radians(angle));
    image(img, 0, 0, img.width*pourcen, img.height*pourcen);
    popMatrix();
  }
}
  /**
   * P3D supports the z translations, spotlights and depth sorting used above.
   */
  public void settings() {  size(1024, 768, P3D); }

  static public void main(String[] passedArgs) {
    // Extra command-line arguments are appended after the presentation-mode options.
    String[] appletArgs = new String[] { "--present", "--window-color=#FFFFFF", "--stop-color=#cccccc", "DADA" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
