'use strict';

const bridge = window.TabStudio;
const RATE = 48000;
const FRAMES_PER_CHUNK = 4096;
let audioId = null;
let totalFrames = 0;
let positionTimer = null;

const $ = (id) => document.getElementById(id);

// A short stereo float tone with a fade at each end.
function tone(seconds, hz) {
  const frames = Math.round(seconds * RATE);
  const samples = new Float32Array(frames * 2);
  for (let i = 0; i < frames; i++) {
    const fade = Math.min(1, i / 480, (frames - i) / 480);
    samples[2 * i] = samples[2 * i + 1] = 0.3 * fade * Math.sin(2 * Math.PI * hz * i / RATE);
  }
  return samples;
}

function toBase64(floats) {
  const bytes = new Uint8Array(floats.buffer, floats.byteOffset, floats.byteLength);
  let binary = '';
  for (let i = 0; i < bytes.length; i += 0x8000) {
    binary += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
  }
  return btoa(binary);
}

function play() {
  stopAudio();
  audioId = 'tone-' + Date.now();
  if (!bridge.startAudio(audioId, RATE)) {
    $('audio-status').textContent = 'Audio output refused.';
    return;
  }
  const samples = tone(2, 440);
  totalFrames = samples.length / 2;
  for (let offset = 0; offset < samples.length; offset += FRAMES_PER_CHUNK * 2) {
    if (!bridge.writeAudio(audioId, toBase64(samples.subarray(offset, offset + FRAMES_PER_CHUNK * 2)))) {
      $('audio-status').textContent = 'A chunk of audio was refused.';
      break;
    }
  }
  positionTimer = setInterval(showPosition, 200);
}

function showPosition() {
  const position = JSON.parse(bridge.audioPosition(audioId));
  if (position.active && position.frames < totalFrames) {
    $('audio-status').textContent = `Playing: ${position.frames} of ${position.writtenFrames} frames`;
  } else {
    $('audio-status').textContent = position.error || 'Done.';
    stopAudio();
  }
}

function stopAudio() {
  clearInterval(positionTimer);
  if (audioId) bridge.stopAudio(audioId);
  audioId = null;
}

// Called by the app with each recognition event's JSON.
window.onRecognitionEvent = (json) => {
  const event = JSON.parse(json);
  if (event.level !== undefined) $('level').value = event.level;
  if (event.type === 'level') return;
  $('recognition-status').textContent = event.message || event.type;
  if (event.type === 'match') showSong(event.result);
};

function showSong(song) {
  $('song-title').textContent = song.title;
  $('song-artist').textContent = song.artist;
  $('song-album').textContent = song.album;
  const artwork = $('song-artwork');
  artwork.hidden = !song.artworkUrl;
  artwork.onerror = () => { artwork.hidden = true; };
  if (song.artworkUrl) artwork.src = song.artworkUrl;
  const links = $('song-links');
  links.textContent = '';
  for (const [label, url] of [['Apple Music', song.links.appleMusic], ['YouTube', song.links.youtube], ['More', song.links.shazam]]) {
    if (!url) continue;
    const link = document.createElement('a');
    link.href = url;
    link.textContent = label;
    links.appendChild(link);
  }
  $('song').hidden = false;
}

$('play').addEventListener('click', play);
$('stop-audio').addEventListener('click', stopAudio);
$('recognize').addEventListener('click', () => {
  $('song').hidden = true;
  bridge.startRecognition();
});
$('stop-recognition').addEventListener('click', () => bridge.stopRecognition());
