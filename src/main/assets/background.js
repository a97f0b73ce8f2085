// Exit sync: for a signed-in user, uploads the account's stored rows to the sync server, then
// tells the job how it went.
(() => {
  const waiting = new Map();
  let next = 0;
  window.sermodeReply = (id, result, error) => {
    const done = waiting.get(id); waiting.delete(id);
    if (done) error ? done.reject(new Error(error)) : done.resolve(result);
  };
  const request = (type, payload = {}) => new Promise((resolve, reject) => {
    const id = 'b-' + (++next);
    waiting.set(id, { resolve, reject });
    SermodeNative.request(id, type, JSON.stringify(payload));
  });
  const complete = (ok, synced) => request('jobComplete',
    ok ? { ok, synced } : { ok, synced, retryAt: Date.now() + 15 * 60 * 1000 }).catch(() => {});
  (async () => {
    const config = await request('config');
    const user = config.cloudUser || {};
    if (!user.id || user.role !== 'user' || user.mustChange !== false) return complete(true, false);
    const stored = await request('load', { _accountId: user.id });
    const items = Object.keys(stored).map(key => ({ key, value: stored[key] }));
    const sent = await request('cloudRequest', { accountId: user.id, method: 'POST', path: '/sync/upload', body: { items } });
    complete(sent.status < 300, sent.status < 300);
  })().catch(() => complete(false, false));
})();
