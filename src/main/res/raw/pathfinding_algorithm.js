// Indoor wayfinding: an A* search over the walkable features of a map (path lines, routable areas), each level
// on its own, the levels joined through the level changers (elevators, escalators, staircases).
// Runs after turf.js in the same runtime:
//   const wayfinding = new Wayfinding(featureCollection);
//   wayfinding.setConfiguration(options, levelChangeCost);
//   wayfinding.preprocess();
//   wayfinding.runAStar(fromFeature, toFeature);  // -> [Point feature {level, gscore, fixed}] or null
// Costs are metres walked; each level crossed in a level changer adds levelChangeCost.

// Points closer than this (metres) are one node.
const NODE_TOLERANCE = 0.5;
// A door or gate that is avoided blocks the path pieces passing this close to it (metres).
const BLOCKING_RANGE = 1.0;
const LEVEL_CHANGER_TYPES = ['elevator', 'escalator', 'staircase'];
// Avoid options: the level changer type each keeps out, or the flag (a true property, or the feature type)
// that marks the paths, areas, doors and gates it keeps out.
const AVOIDED_TYPES = { avoidElevators: 'elevator', avoidEscalators: 'escalator', avoidStaircases: 'staircase' };
const AVOIDED_FLAGS = {
  avoidBarriers: 'barrier', avoidNarrowPaths: 'narrow_path', avoidRamps: 'ramp',
  avoidRevolvingDoors: 'revolving_door', avoidTicketGates: 'ticket_gate',
};

function propertiesOf(feature) {
  return feature.properties || {};
}

function levelOf(feature) {
  const p = propertiesOf(feature);
  return p.level ?? (Array.isArray(p.levels) && p.levels.length ? p.levels[0] : 0);
}

function metres(a, b) {
  return turf.distance(a, b, { units: 'meters' });
}

// true when the segments pq and rs cross each other (touching at an end does not count)
function crosses(p, q, r, s) {
  const side = (a, b, c) => Math.sign((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]));
  return side(p, q, r) * side(p, q, s) < 0 && side(r, s, p) * side(r, s, q) < 0;
}

class MinHeap {
  constructor() { this.items = []; }

  get size() { return this.items.length; }

  push(value, priority) {
    const a = this.items;
    a.push({ value, priority });
    for (let i = a.length - 1, p; i > 0 && a[p = (i - 1) >> 1].priority > a[i].priority; i = p) {
      [a[p], a[i]] = [a[i], a[p]];
    }
  }

  pop() {
    const a = this.items, top = a[0], last = a.pop();
    if (a.length) {
      a[0] = last;
      for (let i = 0; ;) {
        const l = 2 * i + 1, r = l + 1;
        let m = i;
        if (l < a.length && a[l].priority < a[m].priority) m = l;
        if (r < a.length && a[r].priority < a[m].priority) m = r;
        if (m === i) break;
        [a[m], a[i]] = [a[i], a[m]];
        i = m;
      }
    }
    return top.value;
  }
}

class Wayfinding {
  constructor(featureCollection) {
    this.features = featureCollection.features;
    this.options = {};
    this.levelChangeCost = 0;
  }

  setConfiguration(options, levelChangeCost) {
    this.options = options || {};
    this.levelChangeCost = levelChangeCost;
  }

  isAvoided(feature) {
    const p = propertiesOf(feature);
    return Object.keys(AVOIDED_TYPES).some(o => this.options[o] && p.type === AVOIDED_TYPES[o])
      || Object.keys(AVOIDED_FLAGS).some(o => this.options[o] && (p[AVOIDED_FLAGS[o]] === true || p.type === AVOIDED_FLAGS[o]));
  }

  // Builds the graph: nodes at the walkable vertices of each level, edges along the walkable pieces,
  // level changers joined to the nearest piece of each of their levels and to each other.
  preprocess() {
    this.nodes = new Map();
    this.edges = new Map();
    this.segments = [];
    this.journal = null;
    const points = this.features.filter(f => f.geometry && f.geometry.type === 'Point');
    this.blockers = points.filter(f => this.isAvoided(f));
    for (const f of this.features) {
      const p = propertiesOf(f), g = f.geometry;
      if (!g || !(p.class === 'path' || p.routable === true) || this.isAvoided(f)) continue;
      const level = levelOf(f), oneway = p.bidirectional === false;
      const lines = g.type === 'LineString' ? [g.coordinates] : g.type === 'MultiLineString' ? g.coordinates : [];
      lines.forEach(line => line.slice(1).forEach((c, i) => this.addSegment(line[i], c, level, oneway)));
      const areas = g.type === 'Polygon' ? [g.coordinates] : g.type === 'MultiPolygon' ? g.coordinates : [];
      areas.forEach(rings => this.addArea(rings, level));
    }
    points.filter(f => LEVEL_CHANGER_TYPES.includes(propertiesOf(f).type) && !this.isAvoided(f))
      .forEach(f => this.addLevelChanger(f));
  }

  // The shortest path between two Point features, as Point features with level, gscore (cost so far) and
  // fixed (the point is the given start or end itself, off the walkable network); null when there is none.
  runAStar(fromFeature, toFeature) {
    this.journal = { nodes: [], edges: [], segments: [] };
    try {
      const start = this.endpoint(fromFeature), goal = this.endpoint(toFeature);
      if (!start || !goal) return null;
      const path = this.search(start.node, goal.node);
      return path && path.map((step, i) => this.toFeature(path, i, i === 0 && start.fixed || i === path.length - 1 && goal.fixed));
    } finally {
      this.rollback();
    }
  }

  node(coordinates, level) {
    const key = `${coordinates[0].toFixed(7)},${coordinates[1].toFixed(7)},${level}`;
    if (!this.nodes.has(key)) {
      this.nodes.set(key, { key, coordinates, level });
      this.edges.set(key, []);
      if (this.journal) this.journal.nodes.push(key);
    }
    return this.nodes.get(key);
  }

  link(a, b, cost = metres(a.coordinates, b.coordinates)) {
    if (a === b) return;
    this.edges.get(a.key).push({ to: b, cost });
    if (this.journal) this.journal.edges.push(a.key);
  }

  addSegment(c1, c2, level, oneway) {
    const line = turf.lineString([c1, c2]);
    const blocked = this.blockers.some(b => levelOf(b) === level
      && turf.pointToLineDistance(b.geometry.coordinates, line, { units: 'meters' }) < BLOCKING_RANGE);
    if (blocked || metres(c1, c2) < NODE_TOLERANCE / 10) return;
    const a = this.node(c1, level), b = this.node(c2, level);
    this.link(a, b);
    if (!oneway) this.link(b, a);
    this.segments.push({ a, b, level, oneway, inserted: [] });
  }

  // A routable area is walkable along its rings and straight across between any two ring vertices that see
  // each other inside it.
  addArea(rings, level) {
    const polygon = turf.polygon(rings);
    const edges = rings.flatMap(ring => ring.slice(1).map((c, i) => [ring[i], c]));
    edges.forEach(([c1, c2]) => this.addSegment(c1, c2, level, false));
    const vertices = rings.flatMap(ring => ring.slice(1));
    vertices.forEach((v, i) => vertices.slice(i + 1).forEach(w => {
      const middle = [(v[0] + w[0]) / 2, (v[1] + w[1]) / 2];
      if (!edges.some(([p, q]) => crosses(v, w, p, q)) && turf.booleanPointInPolygon(middle, polygon, { ignoreBoundary: true })) {
        this.addSegment(v, w, level, false);
      }
    }));
  }

  addLevelChanger(feature) {
    const p = propertiesOf(feature);
    const coordinates = turf.centroid(feature.geometry).geometry.coordinates;
    const levels = Array.isArray(p.levels) ? p.levels : [levelOf(feature)];
    const nodes = levels.map(level => this.attach(coordinates, level, NODE_TOLERANCE)).filter(n => n);
    nodes.forEach(n => { n.changer = feature; });
    nodes.forEach(a => nodes.forEach(b => this.link(a, b, this.levelChangeCost * Math.abs(a.level - b.level))));
  }

  // Joins a point to the nearest walkable piece of its level: returns the node on the piece when the point
  // is within fixDistance of it, else a node at the point itself, walked to from the piece.
  attach(coordinates, level, fixDistance) {
    let nearest = null;
    for (const segment of this.segments) {
      if (segment.level !== level) continue;
      const on = turf.nearestPointOnLine(turf.lineString([segment.a.coordinates, segment.b.coordinates]), coordinates, { units: 'meters' });
      if (!nearest || on.properties.dist < nearest.dist) nearest = { segment, coordinates: on.geometry.coordinates, dist: on.properties.dist };
    }
    if (!nearest) return null;
    const anchor = this.insert(nearest.segment, nearest.coordinates);
    if (nearest.dist <= Math.max(fixDistance, NODE_TOLERANCE)) return anchor;
    const point = this.node(coordinates, level);
    point.offNetwork = true;
    this.link(anchor, point, nearest.dist);
    this.link(point, anchor, nearest.dist);
    return point;
  }

  // The node at a point on a segment: one of its ends, or a new node linked to its ends and to the other
  // nodes put on it, in the segment's direction.
  insert(segment, coordinates) {
    const { a, b } = segment;
    if (metres(a.coordinates, coordinates) < NODE_TOLERANCE) return a;
    if (metres(b.coordinates, coordinates) < NODE_TOLERANCE) return b;
    const n = this.node(coordinates, segment.level);
    const along = x => metres(a.coordinates, x.coordinates);
    [a, b, ...segment.inserted].forEach(m => {
      const [first, second] = along(m) < along(n) ? [m, n] : [n, m];
      this.link(first, second);
      if (!segment.oneway) this.link(second, first);
    });
    segment.inserted.push(n);
    if (this.journal) this.journal.segments.push(segment);
    return n;
  }

  endpoint(feature) {
    if (!feature || !feature.geometry || feature.geometry.type !== 'Point') return null;
    const fixDistance = this.options.pathFixDistance ?? 0;
    const node = this.attach(feature.geometry.coordinates, levelOf(feature), fixDistance);
    return node && { node, fixed: !!node.offNetwork };
  }

  search(start, goal) {
    const estimate = n => metres(n.coordinates, goal.coordinates);
    const gscore = new Map([[start.key, 0]]), cameFrom = new Map(), done = new Set(), open = new MinHeap();
    open.push(start, estimate(start));
    while (open.size) {
      const current = open.pop();
      if (current === goal) {
        const path = [];
        for (let n = goal; n; n = cameFrom.get(n.key)) path.unshift({ node: n, gscore: gscore.get(n.key) });
        return path;
      }
      if (done.has(current.key)) continue;
      done.add(current.key);
      for (const { to, cost } of this.edges.get(current.key)) {
        const score = gscore.get(current.key) + cost;
        if (score < (gscore.get(to.key) ?? Infinity)) {
          gscore.set(to.key, score);
          cameFrom.set(to.key, current);
          open.push(to, score + estimate(to));
        }
      }
    }
    return null;
  }

  // A level changer's node is told as the changer (its id and type) where the path changes level there.
  toFeature(path, i, fixed) {
    const { node, gscore } = path[i];
    const properties = { level: node.level, gscore, fixed };
    const feature = { type: 'Feature', geometry: { type: 'Point', coordinates: node.coordinates }, properties };
    const changesLevel = [path[i - 1], path[i + 1]].some(step => step && step.node.level !== node.level);
    if (node.changer && changesLevel) {
      feature.id = node.changer.id;
      properties.type = propertiesOf(node.changer).type;
      if (propertiesOf(node.changer).title) properties.title = propertiesOf(node.changer).title;
    }
    return feature;
  }

  // Takes back what runAStar added to the graph for its start and end.
  rollback() {
    const { nodes, edges, segments } = this.journal;
    edges.reverse().forEach(key => { if (this.edges.has(key)) this.edges.get(key).pop(); });
    nodes.forEach(key => { this.nodes.delete(key); this.edges.delete(key); });
    segments.forEach(segment => segment.inserted.pop());
    this.journal = null;
  }
}
