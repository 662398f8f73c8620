'use strict';
const crypto = require('crypto');

const TTL_MS = 60_000;

const encode = (value) => Buffer.from(value).toString('base64url');
const signature = (data, secret) => encode(crypto.createHmac('sha256', Buffer.from(secret, 'utf8')).update(data).digest());

function issue({ displayId, playerId, scopes }, secret, now = Date.now()) {
  const body = encode(JSON.stringify({ displayId, playerId, scopes, exp: now + TTL_MS }));
  return `${body}.${signature(body, secret)}`;
}

function verify(token, secret, now = Date.now()) {
  if (typeof token !== 'string') return null;
  const parts = token.split('.');
  if (parts.length !== 2) return null;
  const given = Buffer.from(parts[1], 'utf8');
  const expected = Buffer.from(signature(parts[0], secret), 'utf8');
  if (given.length !== expected.length || !crypto.timingSafeEqual(given, expected)) return null;
  let payload;
  try {
    payload = JSON.parse(Buffer.from(parts[0], 'base64url').toString('utf8'));
  } catch {
    return null;
  }
  if (!payload || typeof payload.displayId !== 'string' || !Array.isArray(payload.scopes)) return null;
  if (typeof payload.exp !== 'number' || payload.exp <= now) return null;
  return payload;
}

module.exports = { issue, verify, TTL_MS };
