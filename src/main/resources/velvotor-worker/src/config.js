'use strict';
const fs = require('fs');
const path = require('path');

function fail(message) {
  process.stderr.write(`Invalid configuration: ${message}\n`);
  process.exit(1);
}

function required(name) {
  const value = process.env[name];
  if (value === undefined || value.trim() === '') fail(`${name} is missing`);
  return value.trim();
}

function port(name) {
  const value = required(name);
  if (!/^\d{1,5}$/.test(value) || Number(value) < 1 || Number(value) > 65535) fail(`${name} must be a port number`);
  return Number(value);
}

function parseRules(list) {
  return list.map((rule) => String(rule).trim().toLowerCase().replace(/\.$/, '')).filter(Boolean);
}

const secret = process.env.VELVOTOR_SECRET || '';
if (secret.length < 32) fail('VELVOTOR_SECRET must contain at least 32 characters');

const maxActive = required('VELVOTOR_MAX_ACTIVE_DISPLAYS');
if (!/^\d+$/.test(maxActive) || Number(maxActive) < 1) fail('VELVOTOR_MAX_ACTIVE_DISPLAYS must be a positive integer');

const headless = (process.env.VELVOTOR_HEADLESS || 'true').trim().toLowerCase();
if (headless !== 'true' && headless !== 'false') fail('VELVOTOR_HEADLESS must be "true" or "false"');

const envRules = parseRules((process.env.VELVOTOR_BLOCKED_DOMAINS || '').split(','));
const blockedFile = (process.env.VELVOTOR_BLOCKED_WEBSITES_FILE || '').trim();
let fileState = { key: null, rules: [] };

function readBlockedFile() {
  const json = JSON.parse(fs.readFileSync(blockedFile, 'utf8'));
  const list = json && json['blocked-websites'];
  if (!Array.isArray(list)) throw new Error('"blocked-websites" must be an array');
  return parseRules(list);
}

// Checked on every lookup (one stat call) so an admin's edit applies without a restart.
function fileRules() {
  if (!blockedFile) return [];
  let stat;
  try {
    stat = fs.statSync(blockedFile);
  } catch {
    if (fileState.key !== 'missing') console.log(`Blocked websites file ${blockedFile} not found, no rules from it`);
    fileState = { key: 'missing', rules: [] };
    return fileState.rules;
  }
  const key = `${stat.mtimeMs}:${stat.size}`;
  if (key !== fileState.key) {
    try {
      fileState = { key, rules: readBlockedFile() };
      console.log(`Blocked websites loaded: ${fileState.rules.length} rule(s) from ${blockedFile}`);
    } catch (error) {
      console.error(`Blocked websites file ${blockedFile} ignored, keeping previous rules: ${error.message}`);
      fileState = { key, rules: fileState.rules };
    }
  }
  return fileState.rules;
}

if (blockedFile && fs.existsSync(blockedFile)) {
  try {
    readBlockedFile();
  } catch (error) {
    fail(`VELVOTOR_BLOCKED_WEBSITES_FILE ${blockedFile} is invalid: ${error.message}`);
  }
}

module.exports = {
  secret,
  host: required('VELVOTOR_HOST'),
  port: port('VELVOTOR_PORT'),
  streamHost: required('VELVOTOR_STREAM_HOST'),
  streamPort: port('VELVOTOR_STREAM_PORT'),
  tlsDir: path.resolve(required('VELVOTOR_TLS_DIR')),
  adblockCacheDir: path.resolve(required('VELVOTOR_ADBLOCK_CACHE_DIR')),
  profilesDir: path.resolve(required('VELVOTOR_PROFILES_DIR')),
  maxActiveDisplays: Number(maxActive),
  headless: headless === 'true',
  blockedRules: () => envRules.concat(fileRules()),
};
