'use strict';
const fs = require('fs');
const path = require('path');
const config = require('./config');

function normalizeHost(host) {
  return String(host || '').toLowerCase().replace(/^\[|\]$/g, '').replace(/\.$/, '');
}

function matches(host, rule) {
  if (rule.startsWith('*.')) {
    const base = rule.slice(2);
    return host === base || host.endsWith(`.${base}`);
  }
  return host === rule;
}

function isBlockedHost(host) {
  const normalized = normalizeHost(host);
  return config.blockedRules().some((rule) => matches(normalized, rule));
}

function parseWebUrl(value) {
  try {
    const url = new URL(String(value));
    return (url.protocol === 'http:' || url.protocol === 'https:') && url.hostname ? url : null;
  } catch {
    return null;
  }
}

function isAllowedUrl(value) {
  const url = parseWebUrl(value);
  return url !== null && !isBlockedHost(url.hostname);
}

let blocker = null;
let loading = null;
let retryAt = 0;
let reportedFailure = false;

function load() {
  if (blocker || loading || Date.now() < retryAt) return loading;
  const { PlaywrightBlocker } = require('@ghostery/adblocker-playwright');
  const file = path.join(config.adblockCacheDir, 'engine.bin');
  const timedFetch = (url, init) => fetch(url, { ...init, signal: AbortSignal.timeout(60_000) });
  loading = PlaywrightBlocker.fromPrebuiltAdsAndTracking(timedFetch, {
    path: file,
    read: (p) => fs.promises.readFile(p),
    write: async (p, buffer) => {
      await fs.promises.mkdir(path.dirname(p), { recursive: true });
      await fs.promises.writeFile(p, buffer);
    },
  }).then((engine) => {
    blocker = engine;
    console.log(`Ad blocking engine ready (${file})`);
    return engine;
  }, (error) => {
    retryAt = Date.now() + 15 * 60_000;
    if (!reportedFailure) {
      reportedFailure = true;
      console.log(`Ad blocking unavailable (no cached engine and download failed: ${error.message}); sessions run without ad blocking`);
    }
    return null;
  }).finally(() => {
    loading = null;
  });
  return loading;
}

// Resolves to the engine, or null when it is not ready within waitMs; a slow load keeps going in the background.
async function engine(waitMs = 0) {
  if (blocker) return blocker;
  const pending = load();
  if (!pending || waitMs <= 0) return null;
  let timer;
  const timeout = new Promise((resolve) => { timer = setTimeout(resolve, waitMs, null); });
  try {
    return await Promise.race([pending, timeout]);
  } finally {
    clearTimeout(timer);
  }
}

// One context-wide route: top-level navigations to blocked hosts are aborted, the rest goes to the ad blocker when enabled.
function routeHandler(adblockEnabled, log) {
  return async (route) => {
    const request = route.request();
    try {
      let topLevel = false;
      try {
        topLevel = request.isNavigationRequest() && request.frame().parentFrame() === null;
      } catch {}
      const url = parseWebUrl(request.url());
      if (topLevel && url && isBlockedHost(url.hostname)) {
        log(`blocked navigation to ${url.hostname}`);
        await route.abort('blockedbyclient');
        return;
      }
      if (adblockEnabled() && blocker) {
        await blocker.onRequest(route);
        return;
      }
      await route.continue();
    } catch {}
  };
}

function onFrameNavigated(frame, adblockEnabled) {
  if (adblockEnabled() && blocker) blocker.onFrameNavigated(frame).catch(() => {});
}

module.exports = { isBlockedHost, isAllowedUrl, parseWebUrl, engine, routeHandler, onFrameNavigated };
