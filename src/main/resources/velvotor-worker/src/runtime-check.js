'use strict';
const { spawn } = require('child_process');
const { chromium } = require('playwright');
const ffmpegPath = require('@ffmpeg-installer/ffmpeg').path;

function encodeH264(png) {
  return new Promise((resolve, reject) => {
    const args = ['-hide_banner', '-loglevel', 'error', '-f', 'image2pipe', '-c:v', 'png', '-i', 'pipe:0',
      '-frames:v', '1', '-c:v', 'libx264', '-preset', 'ultrafast', '-pix_fmt', 'yuv420p', '-f', 'h264', 'pipe:1'];
    const ffmpeg = spawn(ffmpegPath, args);
    const output = [];
    const errors = [];
    ffmpeg.stdout.on('data', (data) => output.push(data));
    ffmpeg.stderr.on('data', (data) => errors.push(data));
    ffmpeg.stdin.on('error', () => {});
    ffmpeg.on('error', (error) => reject(new Error(`FFmpeg could not start (${ffmpegPath}): ${error.message}`)));
    ffmpeg.on('close', (code) => {
      const h264 = Buffer.concat(output);
      if (code === 0 && h264.includes(Buffer.from([0, 0, 1]))) resolve(h264.length);
      else reject(new Error(`FFmpeg H.264 encoding failed (exit ${code}): ${Buffer.concat(errors).toString().trim()}`));
    });
    ffmpeg.stdin.end(png);
  });
}

async function main() {
  const browser = await chromium.launch({ headless: true });
  try {
    const page = await browser.newPage({ viewport: { width: 320, height: 180 } });
    await page.setContent('<body style="margin:0;background:#1d6b4f;color:#fff;font:40px sans-serif">Velvotor</body>');
    await encodeH264(await page.screenshot({ type: 'png' }));
    console.log(JSON.stringify({ chromiumVersion: browser.version() }));
  } finally {
    await browser.close().catch(() => {});
  }
}

main().then(() => process.exit(0), (error) => {
  console.error(error && error.message ? error.message : String(error));
  process.exit(1);
});
