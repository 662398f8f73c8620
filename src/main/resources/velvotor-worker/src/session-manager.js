'use strict';
const fs = require('fs');
const path = require('path');
const { spawn } = require('child_process');
const { chromium } = require('playwright');
const ffmpegPath = require('@ffmpeg-installer/ffmpeg').path;
const config = require('./config');
const adblock = require('./adblock');

const VIDEO = Buffer.from([1]);
const AUDIO = Buffer.from([2]);
const START_CODE = Buffer.from([0, 0, 1]);
const AUD_NAL = Buffer.from([0, 0, 1, 9]);
const WEBM_CLUSTER = Buffer.from([0x1f, 0x43, 0xb6, 0x75]);
const MAX_VIEWER_BACKLOG = 8 * 1024 * 1024;
const MAX_QUEUED_ACTIONS = 100;

// Runs inside the page: media elements (also later ones and new Audio().play()) feed one AudioContext whose
// output is recorded as WebM/Opus and handed to the worker through the __velvotorAudioSink binding.
function audioCapture() {
  if (window.top !== window || window.__velvotorAudio) return;
  const sink = (kind, data) => {
    try { window.__velvotorAudioSink(kind, data); } catch (error) {}
  };
  const attached = new WeakSet();
  let context = null;
  let destination = null;
  let recorder = null;
  let status = 'idle';
  let queue = Promise.resolve();
  const setStatus = (value) => { status = value; sink('status', value); };
  const toBase64 = (buffer) => {
    const bytes = new Uint8Array(buffer);
    let text = '';
    for (let i = 0; i < bytes.length; i += 0x8000) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    return btoa(text);
  };
  const startRecorder = () => {
    if (recorder && recorder.state !== 'inactive') recorder.stop();
    const current = new MediaRecorder(destination.stream, { mimeType: 'audio/webm;codecs=opus', audioBitsPerSecond: 128000 });
    let first = true;
    recorder = current;
    current.ondataavailable = (event) => {
      if (current !== recorder || !event.data.size) return;
      const kind = first ? 'header' : 'chunk';
      first = false;
      queue = queue.then(() => event.data.arrayBuffer()).then((buffer) => sink(kind, toBase64(buffer)), () => {});
    };
    current.onerror = (event) => setStatus('failed: ' + ((event.error && event.error.message) || 'recorder error'));
    current.start(250);
    setStatus('streaming');
  };
  const attach = (element) => {
    if (attached.has(element)) return;
    attached.add(element);
    try {
      if (!context) {
        context = new AudioContext();
        destination = context.createMediaStreamDestination();
      }
      if (context.state === 'suspended') context.resume().catch(() => {});
      context.createMediaElementSource(element).connect(destination);
      if (!recorder || recorder.state === 'inactive') startRecorder();
    } catch (error) {
      setStatus('failed: ' + error.message);
    }
  };
  const scan = (node) => {
    if (node instanceof HTMLMediaElement) attach(node);
    if (node.querySelectorAll) node.querySelectorAll('audio,video').forEach(attach);
  };
  const play = HTMLMediaElement.prototype.play;
  HTMLMediaElement.prototype.play = function () {
    attach(this);
    return play.apply(this, arguments);
  };
  new MutationObserver((mutations) => mutations.forEach((m) => m.addedNodes.forEach(scan)))
    .observe(document, { childList: true, subtree: true });
  document.addEventListener('DOMContentLoaded', () => scan(document));
  window.__velvotorAudio = {
    restart() {
      try {
        if (!destination) scan(document);
        else {
          if (context.state === 'suspended') context.resume().catch(() => {});
          startRecorder();
        }
      } catch (error) {
        setStatus('failed: ' + error.message);
      }
      return status;
    },
  };
  setStatus('idle');
}
const AUDIO_SCRIPT = `(${audioCapture})();`;

function httpError(status, message) {
  return Object.assign(new Error(message), { status });
}

function firstLine(text) {
  return String(text || '').split('\n')[0].trim();
}

function coordinate(value, size) {
  const number = typeof value === 'number' ? value : Number.NaN;
  return Number.isFinite(number) ? Math.min(Math.max(number, 0), size - 1) : null;
}

function nalTypes(unit) {
  const types = [];
  for (let i = unit.indexOf(START_CODE); i !== -1 && i + 3 < unit.length; i = unit.indexOf(START_CODE, i + 3)) {
    types.push(unit[i + 3] & 0x1f);
  }
  return types;
}

class Session {
  constructor(options, onDead) {
    Object.assign(this, options);
    this.onDead = onDead;
    this.viewers = new Set();
    this.audioStatus = 'idle';
    this.audioHeader = null;
    this.audioCluster = [];
    this.closed = false;
    this.frame = null;
    this.pending = Buffer.alloc(0);
    this.scanFrom = 0;
    this.actions = Promise.resolve();
    this.queuedActions = 0;
  }

  log(message) {
    console.log(`[display ${this.displayId}] ${message}`);
  }

  async open() {
    try {
      this.context = await chromium.launchPersistentContext(path.join(config.profilesDir, this.displayId), {
        headless: config.headless,
        viewport: { width: this.width, height: this.height },
        deviceScaleFactor: 1,
        acceptDownloads: false,
        args: ['--autoplay-policy=no-user-gesture-required'],
        ignoreDefaultArgs: ['--mute-audio'],
      });
    } catch (error) {
      throw httpError(500, `browser launch failed: ${firstLine(error.message)}`);
    }
    this.context.on('close', () => {
      if (!this.closed) {
        this.log('browser closed unexpectedly');
        this.close(1011, 'browser closed').finally(() => this.onDead(this));
      }
    });
    if (this.adblockEnabled) await adblock.engine(3000);
    await this.context.exposeBinding('__velvotorAudioSink', (source, kind, data) => this.onAudio(source, kind, data));
    await this.context.addInitScript(AUDIO_SCRIPT);
    await this.context.route('**/*', adblock.routeHandler(() => this.adblockEnabled, (m) => this.log(m)));
    const pages = this.context.pages();
    const first = pages[0] || await this.context.newPage();
    for (const extra of pages.slice(1)) await extra.close().catch(() => {});
    this.track(first);
    this.context.on('page', (page) => this.onNewPage(page));
    this.startEncoder();
    await this.show(first);
    try {
      await first.goto(this.url, { waitUntil: 'load', timeout: 12_000 });
    } catch (error) {
      // The session stays up as a browser tab would: the display shows what loaded, or Chromium's
      // error page, and a controller can navigate elsewhere.
      this.log(`navigation to ${this.url} failed: ${firstLine(error.message)}`);
    }
    this.log(`session started at ${this.currentUrl()} (${this.width}x${this.height}@${this.fps})`);
  }

  currentUrl() {
    return this.page && !this.page.isClosed() ? this.page.url() : this.url;
  }

  track(page) {
    page.on('dialog', (dialog) => dialog.dismiss().catch(() => {}));
    page.on('crash', () => {
      this.log('page crashed, reloading');
      page.reload().catch(() => {});
    });
    page.on('framenavigated', (frame) => {
      if (frame !== page.mainFrame()) return;
      const url = adblock.parseWebUrl(frame.url());
      if (url && adblock.isBlockedHost(url.hostname)) {
        this.log(`left blocked host ${url.hostname}`);
        page.goto('about:blank').catch(() => {});
      }
    });
    page.on('framenavigated', (frame) => adblock.onFrameNavigated(frame, () => this.adblockEnabled));
    page.on('close', () => {
      if (this.closed || page !== this.page) return;
      const next = this.context.pages().filter((p) => !p.isClosed()).pop();
      if (next) {
        this.log('shown page closed, switching back');
        this.show(next).catch((error) => this.log(`page switch failed: ${firstLine(error.message)}`));
      }
    });
  }

  onNewPage(page) {
    if (this.closed) return;
    if (!this.popupsEnabled) {
      this.log('popup closed (popups disabled)');
      page.close().catch(() => {});
      return;
    }
    this.track(page);
    this.log('popup opened, now shown');
    this.show(page).catch((error) => this.log(`popup switch failed: ${firstLine(error.message)}`));
  }

  async show(page) {
    const previous = this.cdp;
    this.page = page;
    this.cdp = null;
    this.audioStatus = 'idle';
    if (previous) previous.detach().catch(() => {});
    const cdp = await this.context.newCDPSession(page);
    this.cdp = cdp;
    cdp.on('Page.screencastFrame', ({ data, sessionId }) => {
      cdp.send('Page.screencastFrameAck', { sessionId }).catch(() => {});
      if (this.cdp === cdp) this.frame = Buffer.from(data, 'base64');
    });
    const shot = await cdp.send('Page.captureScreenshot', { format: 'jpeg', quality: 80 }).catch(() => null);
    if (shot && this.cdp === cdp) this.frame = Buffer.from(shot.data, 'base64');
    await cdp.send('Page.startScreencast', {
      format: 'jpeg', quality: 80, maxWidth: this.width, maxHeight: this.height, everyNthFrame: 1,
    });
  }

  startEncoder() {
    const width = this.width - (this.width % 2);
    const height = this.height - (this.height % 2);
    const kbps = Math.min(12_000, Math.max(600, Math.round((width * height * this.fps * 0.1) / 1000)));
    const args = ['-hide_banner', '-loglevel', 'error', '-probesize', '32', '-analyzeduration', '0',
      '-f', 'image2pipe', '-c:v', 'mjpeg', '-framerate', String(this.fps), '-i', 'pipe:0',
      '-vf', `scale=${width}:${height},format=yuv420p`, '-c:v', 'libx264', '-preset', 'ultrafast', '-tune', 'zerolatency',
      '-crf', '23', '-maxrate', `${kbps}k`, '-bufsize', `${kbps}k`,
      '-g', String(this.fps), '-keyint_min', String(this.fps), '-sc_threshold', '0',
      '-x264-params', 'aud=1:repeat-headers=1', '-flush_packets', '1', '-f', 'h264', 'pipe:1'];
    const ffmpeg = spawn(ffmpegPath, args, { stdio: ['pipe', 'pipe', 'pipe'] });
    this.ffmpeg = ffmpeg;
    this.pending = Buffer.alloc(0);
    this.scanFrom = 0;
    for (const viewer of this.viewers) viewer.video = false;
    let errors = '';
    ffmpeg.stdin.on('error', () => {});
    ffmpeg.stdout.on('data', (data) => this.onVideoData(data));
    ffmpeg.stderr.on('data', (data) => { errors = (errors + data).slice(-2000); });
    ffmpeg.on('error', (error) => this.log(`ffmpeg could not start: ${error.message}`));
    ffmpeg.on('close', (code, signal) => {
      if (this.closed || this.ffmpeg !== ffmpeg) return;
      this.log(`ffmpeg exited (${signal || code}): ${firstLine(errors.trim().split('\n').pop())}; restarting`);
      clearTimeout(this.feedTimer);
      setTimeout(() => { if (!this.closed) this.startEncoder(); }, 1000);
    });
    // The screencast only delivers changed frames, so the last one is repeated to keep a constant frame rate.
    const interval = 1000 / this.fps;
    let due = performance.now();
    let busy = false;
    const feed = () => {
      if (this.closed || this.ffmpeg !== ffmpeg) return;
      if (this.frame && !busy && ffmpeg.stdin.writable && !ffmpeg.stdin.write(this.frame)) {
        busy = true;
        ffmpeg.stdin.once('drain', () => { busy = false; });
      }
      const now = performance.now();
      due = Math.max(due + interval, now - 1000);
      this.feedTimer = setTimeout(feed, Math.max(0, due - now));
    };
    feed();
  }

  // x264 starts every access unit with an AUD NAL (aud=1), so the stream is cut in front of each one.
  onVideoData(data) {
    this.pending = this.pending.length ? Buffer.concat([this.pending, data]) : data;
    let index;
    while ((index = this.pending.indexOf(AUD_NAL, this.scanFrom)) !== -1) {
      const cut = index > 0 && this.pending[index - 1] === 0 ? index - 1 : index;
      if (cut > 0) this.broadcastVideo(this.pending.subarray(0, cut));
      this.pending = this.pending.subarray(cut);
      this.scanFrom = 4;
    }
    this.scanFrom = Math.max(4, this.pending.length - 3);
  }

  broadcastVideo(unit) {
    const keyframe = nalTypes(unit).includes(5);
    let message = null;
    for (const viewer of this.viewers) {
      if (viewer.ws.readyState !== 1) continue;
      if (!viewer.video && !keyframe) continue;
      if (viewer.ws.bufferedAmount > MAX_VIEWER_BACKLOG) {
        viewer.video = false;
        continue;
      }
      viewer.video = true;
      message = message || Buffer.concat([VIDEO, unit]);
      viewer.ws.send(message);
    }
  }

  onAudio(source, kind, data) {
    if (this.closed || source.page !== this.page || source.frame !== this.page.mainFrame()) return;
    if (kind === 'status') {
      const status = String(data).slice(0, 200);
      if (status !== this.audioStatus) this.log(`audio ${status}`);
      this.audioStatus = status;
      return;
    }
    const chunk = Buffer.from(String(data), 'base64');
    if (!chunk.length) return;
    const message = Buffer.concat([AUDIO, chunk]);
    if (kind === 'header') {
      const cluster = chunk.indexOf(WEBM_CLUSTER);
      this.audioHeader = cluster > 0 ? chunk.subarray(0, cluster) : chunk;
      this.audioCluster = cluster > 0 ? [chunk.subarray(cluster)] : [];
      for (const viewer of this.viewers) {
        viewer.audio = true;
        this.send(viewer, message);
      }
      return;
    }
    if (!this.audioHeader) return;
    // Late viewers get the header plus everything since the latest cluster start, which is a decodable WebM stream.
    const cluster = chunk.lastIndexOf(WEBM_CLUSTER);
    if (cluster !== -1) this.audioCluster = [chunk.subarray(cluster)];
    else if (this.audioCluster.reduce((sum, part) => sum + part.length, 0) < 4 * 1024 * 1024) this.audioCluster.push(chunk);
    else this.audioCluster = [];
    for (const viewer of this.viewers) if (viewer.audio) this.send(viewer, message);
  }

  send(viewer, message) {
    if (viewer.ws.readyState === 1 && viewer.ws.bufferedAmount <= MAX_VIEWER_BACKLOG) viewer.ws.send(message);
  }

  addViewer(ws, token) {
    if (this.closed) {
      ws.close(4002, 'session closed');
      return;
    }
    const viewer = { ws, control: token.scopes.includes('control'), video: false, audio: false };
    this.viewers.add(viewer);
    this.log(`viewer ${token.playerId} connected (${viewer.control ? 'control' : 'view'}, ${this.viewers.size} total)`);
    ws.on('error', () => {});
    ws.on('close', () => {
      if (this.viewers.delete(viewer)) this.log(`viewer ${token.playerId} disconnected (${this.viewers.size} left)`);
    });
    ws.on('message', (data, binary) => {
      if (!binary && viewer.control) this.handleAction(data.toString());
    });
    ws.send(JSON.stringify({
      type: 'hello', displayId: this.displayId, width: this.width, height: this.height,
      fps: this.fps, bufferSeconds: this.bufferSeconds, control: viewer.control,
    }));
    if (this.audioHeader) {
      viewer.audio = true;
      ws.send(Buffer.concat([AUDIO, this.audioHeader]));
      if (this.audioCluster.length) ws.send(Buffer.concat([AUDIO, ...this.audioCluster]));
    }
  }

  handleAction(text) {
    let action;
    try {
      action = JSON.parse(text);
    } catch {
      return;
    }
    const run = action && typeof action === 'object' ? this.actionFor(action) : null;
    if (!run || this.queuedActions >= MAX_QUEUED_ACTIONS) return;
    this.queuedActions++;
    this.actions = this.actions.then(run).catch((error) => {
      this.log(`${action.type} failed: ${firstLine(error.message)}`);
    }).finally(() => { this.queuedActions--; });
  }

  actionFor(action) {
    const x = coordinate(action.x, this.width);
    const y = coordinate(action.y, this.height);
    const value = action.value;
    const hasPoint = x !== null && y !== null;
    switch (action.type) {
      case 'MOVE':
        return hasPoint ? () => this.page.mouse.move(x, y) : null;
      case 'CLICK':
        return hasPoint ? () => this.page.mouse.click(x, y) : null;
      case 'SCROLL': {
        const delta = Number(value);
        if (!hasPoint || typeof value !== 'string' || !Number.isFinite(delta)) return null;
        return async () => {
          await this.page.mouse.move(x, y);
          await this.page.mouse.wheel(0, Math.max(-10_000, Math.min(10_000, delta)));
        };
      }
      case 'KEY':
        return typeof value === 'string' && value.length > 0 && value.length <= 64 ? () => this.page.keyboard.press(value) : null;
      case 'TEXT':
        return typeof value === 'string' && value.length > 0 && value.length <= 2000 ? () => this.page.keyboard.type(value) : null;
      case 'NAVIGATE':
        if (!adblock.isAllowedUrl(value)) {
          this.log(`navigation refused: ${String(value).slice(0, 200)}`);
          return null;
        }
        return () => {
          this.log(`viewer navigates to ${value}`);
          this.page.goto(value).catch((error) => this.log(`navigation failed: ${firstLine(error.message)}`));
        };
      default:
        return null;
    }
  }

  applySettings(settings) {
    if (settings.adblockEnabled !== undefined) {
      this.adblockEnabled = settings.adblockEnabled;
      if (this.adblockEnabled) adblock.engine();
    }
    if (settings.popupsEnabled !== undefined) this.popupsEnabled = settings.popupsEnabled;
    if (settings.bufferSeconds !== undefined && settings.bufferSeconds !== this.bufferSeconds) {
      this.bufferSeconds = settings.bufferSeconds;
      const message = JSON.stringify({ type: 'settings', bufferSeconds: this.bufferSeconds });
      for (const viewer of this.viewers) this.send(viewer, message);
    }
    this.log(`settings: buffer ${this.bufferSeconds}s, adblock ${this.adblockEnabled}, popups ${this.popupsEnabled}`);
  }

  async reloadAudio() {
    const page = this.page;
    try {
      await page.evaluate(AUDIO_SCRIPT);
      const status = await page.evaluate(() => window.__velvotorAudio.restart());
      if (page === this.page) this.audioStatus = status;
    } catch (error) {
      this.audioStatus = `failed: ${firstLine(error.message)}`;
    }
    this.log(`audio reloaded: ${this.audioStatus}`);
    return this.audioStatus;
  }

  async close(code = 4002, reason = 'session closed') {
    if (this.closed) return;
    this.closed = true;
    clearTimeout(this.feedTimer);
    for (const viewer of this.viewers) viewer.ws.close(code, reason);
    this.viewers.clear();
    if (this.ffmpeg) this.ffmpeg.kill('SIGKILL');
    if (this.context) {
      let timer;
      await Promise.race([
        this.context.close().catch(() => {}),
        new Promise((resolve) => { timer = setTimeout(resolve, 4000); }),
      ]);
      clearTimeout(timer);
    }
    this.log(`session closed (${reason})`);
  }

  status() {
    return {
      displayId: this.displayId, url: this.currentUrl(), clients: this.viewers.size,
      width: this.width, height: this.height, fps: this.fps, audioStatus: this.audioStatus,
    };
  }
}

class SessionManager {
  constructor() {
    this.sessions = new Map();
    this.reserved = new Set();
    this.locks = new Map();
  }

  withLock(id, task) {
    const next = (this.locks.get(id) || Promise.resolve()).catch(() => {}).then(task);
    this.locks.set(id, next);
    next.catch(() => {}).finally(() => {
      if (this.locks.get(id) === next) this.locks.delete(id);
    });
    return next;
  }

  get(id) {
    return this.sessions.get(id);
  }

  list() {
    return [...this.sessions.values()];
  }

  start(options) {
    const id = options.displayId;
    if (!this.reserved.has(id) && this.reserved.size >= config.maxActiveDisplays) {
      return Promise.reject(httpError(429, `at most ${config.maxActiveDisplays} displays may run at once`));
    }
    this.reserved.add(id);
    return this.withLock(id, async () => {
      const old = this.sessions.get(id);
      if (old) {
        this.sessions.delete(id);
        await old.close(4001, 'session replaced');
      }
      const session = new Session(options, (dead) => {
        if (this.sessions.get(id) === dead) {
          this.sessions.delete(id);
          this.reserved.delete(id);
        }
      });
      try {
        await session.open();
      } catch (error) {
        await session.close(1011, 'session failed');
        this.reserved.delete(id);
        session.log(`session start failed: ${error.message}`);
        throw error.status ? error : httpError(500, `session start failed: ${firstLine(error.message)}`);
      }
      this.sessions.set(id, session);
      return session;
    });
  }

  stop(id, deleteProfile) {
    return this.withLock(id, async () => {
      const session = this.sessions.get(id);
      if (session) {
        this.sessions.delete(id);
        await session.close(4002, 'session closed');
      }
      this.reserved.delete(id);
      if (deleteProfile) {
        await fs.promises.rm(path.join(config.profilesDir, id), { recursive: true, force: true });
        console.log(`[display ${id}] profile deleted`);
      }
      return Boolean(session);
    });
  }

  closeAll() {
    return Promise.allSettled(this.list().map((session) => session.close(1001, 'worker shutting down')));
  }
}

module.exports = { SessionManager, httpError };
