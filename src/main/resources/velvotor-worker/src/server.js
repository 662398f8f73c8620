'use strict';
const config = require('./config');
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');
const selfsigned = require('selfsigned');
const { WebSocketServer } = require('ws');
const adblock = require('./adblock');
const token = require('./token');
const { SessionManager, httpError } = require('./session-manager');
const { version } = require('../package.json');

const UUID = /^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$/i;
const SCOPES = ['view', 'control'];
const manager = new SessionManager();
let certificateSha256 = '';

process.on('unhandledRejection', (error) => {
  console.error(`Unhandled rejection: ${error && error.message ? error.message.split('\n')[0] : error}`);
});

async function loadCertificate() {
  const certFile = path.join(config.tlsDir, 'cert.pem');
  const keyFile = path.join(config.tlsDir, 'key.pem');
  try {
    const cert = fs.readFileSync(certFile, 'utf8');
    const key = fs.readFileSync(keyFile, 'utf8');
    const x509 = new crypto.X509Certificate(cert);
    if (new Date(x509.validTo).getTime() > Date.now() + 86_400_000 && x509.checkPrivateKey(crypto.createPrivateKey(key))) {
      return { cert, key, x509 };
    }
    console.log('Stream certificate expired or not matching its key, creating a new one');
  } catch (error) {
    if (error.code !== 'ENOENT') console.log(`Stream certificate unusable (${error.message}), creating a new one`);
  }
  const pems = await selfsigned.generate([{ name: 'commonName', value: 'localhost' }], {
    keySize: 2048,
    algorithm: 'sha256',
    notAfterDate: new Date(Date.now() + 10 * 365 * 86_400_000),
  });
  fs.mkdirSync(config.tlsDir, { recursive: true });
  fs.writeFileSync(keyFile, pems.private, { mode: 0o600 });
  fs.writeFileSync(certFile, pems.cert);
  console.log(`Stream certificate created in ${config.tlsDir}`);
  return { cert: pems.cert, key: pems.private, x509: new crypto.X509Certificate(pems.cert) };
}

function send(res, status, body) {
  const text = JSON.stringify(body);
  res.writeHead(status, { 'content-type': 'application/json', 'content-length': Buffer.byteLength(text) });
  res.end(text);
}

function authorized(req) {
  const digest = (value) => crypto.createHash('sha256').update(String(value)).digest();
  return crypto.timingSafeEqual(digest(req.headers.authorization || ''), digest(`Bearer ${config.secret}`));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    const parts = [];
    let size = 0;
    req.on('data', (data) => {
      size += data.length;
      if (size > 65_536) {
        reject(httpError(413, 'request body too large'));
        req.destroy();
      } else parts.push(data);
    });
    req.on('end', () => {
      const text = Buffer.concat(parts).toString('utf8').trim();
      try {
        const body = text ? JSON.parse(text) : {};
        if (body && typeof body === 'object' && !Array.isArray(body)) resolve(body);
        else reject(httpError(400, 'request body must be a JSON object'));
      } catch {
        reject(httpError(400, 'request body is not valid JSON'));
      }
    });
    req.on('error', reject);
  });
}

function integer(body, key, min, max) {
  const value = body[key];
  if (!Number.isInteger(value) || value < min || value > max) throw httpError(400, `${key} must be an integer from ${min} to ${max}`);
  return value;
}

function bool(body, key) {
  if (typeof body[key] !== 'boolean') throw httpError(400, `${key} must be true or false`);
  return body[key];
}

function uuid(value, key) {
  if (typeof value !== 'string' || !UUID.test(value)) throw httpError(400, `${key} must be a UUID`);
  return value.toLowerCase();
}

function liveSettings(body) {
  const settings = {};
  if (body.bufferSeconds !== undefined) settings.bufferSeconds = integer(body, 'bufferSeconds', 0, 30);
  if (body.adblockEnabled !== undefined) settings.adblockEnabled = bool(body, 'adblockEnabled');
  if (body.popupsEnabled !== undefined) settings.popupsEnabled = bool(body, 'popupsEnabled');
  return settings;
}

function session(id) {
  const found = manager.get(id);
  if (!found) throw httpError(404, 'no session for this display');
  return found;
}

async function startSession(body) {
  const displayId = uuid(body.displayId, 'displayId');
  const url = adblock.parseWebUrl(body.url);
  if (!url) throw httpError(400, 'url must be an http or https URL with a host');
  if (adblock.isBlockedHost(url.hostname)) throw httpError(403, `${url.hostname} is blocked`);
  const fps = body.fps;
  if (![15, 30, 60].includes(fps)) throw httpError(400, 'fps must be 15, 30 or 60');
  const options = {
    displayId,
    url: url.href,
    width: integer(body, 'width', 320, 3840),
    height: integer(body, 'height', 180, 2160),
    fps,
    bufferSeconds: integer(body, 'bufferSeconds', 0, 30),
    adblockEnabled: bool(body, 'adblockEnabled'),
    popupsEnabled: bool(body, 'popupsEnabled'),
  };
  const started = await manager.start(options);
  return { displayId, url: started.currentUrl() };
}

function issueToken(body) {
  const displayId = uuid(body.displayId, 'displayId');
  const playerId = uuid(body.playerId, 'playerId');
  const scopes = body.scopes;
  if (!Array.isArray(scopes) || scopes.length === 0 || !scopes.every((scope) => SCOPES.includes(scope))) {
    throw httpError(400, 'scopes must be a non-empty subset of ["view","control"]');
  }
  session(displayId);
  return { token: token.issue({ displayId, playerId, scopes: SCOPES.filter((s) => scopes.includes(s)) }, config.secret) };
}

async function route(req, res) {
  const url = new URL(req.url, 'http://worker');
  const parts = url.pathname.split('/').filter(Boolean);
  if (req.method === 'GET' && url.pathname === '/health') {
    return send(res, 200, {
      status: 'ok', version, streamPort: config.streamPort, certificateSha256,
      sessions: manager.list().map((s) => s.status()),
    });
  }
  if (!authorized(req)) return send(res, 401, { error: 'unauthorized' });
  if (req.method === 'POST' && url.pathname === '/v1/sessions') return send(res, 200, await startSession(await readJson(req)));
  if (req.method === 'POST' && url.pathname === '/v1/tokens') return send(res, 200, issueToken(await readJson(req)));
  if (parts[0] === 'v1' && parts[1] === 'sessions' && parts.length >= 3) {
    const id = uuid(parts[2], 'displayId');
    const rest = parts.slice(3).join('/');
    if (req.method === 'DELETE' && rest === '') {
      const closed = await manager.stop(id, url.searchParams.get('deleteProfile') === 'true');
      return closed ? send(res, 200, { closed: true }) : send(res, 404, { error: 'no session for this display' });
    }
    if (req.method === 'POST' && rest === 'audio/reload') {
      return send(res, 200, { audioStatus: await session(id).reloadAudio() });
    }
    if (req.method === 'POST' && rest === 'settings') {
      const settings = liveSettings(await readJson(req));
      const target = session(id);
      target.applySettings(settings);
      return send(res, 200, {
        displayId: id, bufferSeconds: target.bufferSeconds,
        adblockEnabled: target.adblockEnabled, popupsEnabled: target.popupsEnabled,
      });
    }
  }
  return send(res, 404, { error: 'not found' });
}

function rejectUpgrade(socket, status, text) {
  socket.end(`HTTP/1.1 ${status} ${text}\r\nConnection: close\r\nContent-Length: 0\r\n\r\n`);
}

function listen(server, host, port, label) {
  return new Promise((resolve) => {
    server.once('error', (error) => {
      process.stderr.write(`${label} listener failed: ${error.message}\n`);
      process.exit(1);
    });
    server.listen(port, host, resolve);
  });
}

async function main() {
  const tls = await loadCertificate();
  certificateSha256 = crypto.createHash('sha256').update(tls.x509.raw).digest('hex');

  const wss = new WebSocketServer({ noServer: true, maxPayload: 64 * 1024 });
  const stream = https.createServer({ cert: tls.cert, key: tls.key }, (req, res) => send(res, 426, { error: 'WebSocket upgrade required' }));
  stream.on('upgrade', (req, socket, head) => {
    socket.on('error', () => {});
    const url = new URL(req.url, 'https://worker');
    if (url.pathname !== '/v1/stream') return rejectUpgrade(socket, 404, 'Not Found');
    const access = token.verify(url.searchParams.get('token') || '', config.secret);
    if (!access) return rejectUpgrade(socket, 401, 'Unauthorized');
    const target = manager.get(String(access.displayId).toLowerCase());
    if (!target) return rejectUpgrade(socket, 404, 'Not Found');
    wss.handleUpgrade(req, socket, head, (ws) => target.addViewer(ws, access));
  });
  stream.on('tlsClientError', () => {});

  const control = http.createServer((req, res) => {
    route(req, res).catch((error) => {
      if (!error.status) console.error(`Request ${req.method} ${req.url} failed: ${error.stack || error}`);
      if (!res.headersSent) send(res, error.status || 500, { error: error.status ? error.message : 'internal error' });
    });
  });

  await listen(stream, config.streamHost, config.streamPort, 'stream');
  await listen(control, config.host, config.port, 'control API');
  console.log(`Velvotor worker ${version} ready: control http://${config.host}:${config.port}, stream wss://${config.streamHost}:${config.streamPort}/v1/stream, certificate sha256 ${certificateSha256}`);

  let stopping = false;
  const shutdown = async (signal) => {
    if (stopping) return;
    stopping = true;
    console.log(`${signal} received, closing ${manager.list().length} session(s)`);
    setTimeout(() => process.exit(0), 4500).unref();
    await manager.closeAll();
    wss.close();
    stream.close();
    control.close();
    console.log('Worker stopped');
    process.exit(0);
  };
  process.on('SIGTERM', () => shutdown('SIGTERM'));
  process.on('SIGINT', () => shutdown('SIGINT'));
}

main().catch((error) => {
  console.error(`Worker failed to start: ${error.message}`);
  process.exit(1);
});
